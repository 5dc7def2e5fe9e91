/*
 * Records the device model and the default display's size in pixels when constructed, with scale
 * fixed at 1.0.
 */
package com.zalbemex.crystal.models;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import com.zalbemex.crystal.App;

/**
 * Describes the device model and display size
 */
class Screen {

    public Screen() {
        // Needs the App instance to exist, since its window service supplies the display.
        WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        scale = 1.0F;
        width = size.x;
        height = size.y;
    }

    private final String name = Build.MODEL;
    private final int width;
    private final int height;
    private final float scale;
}
