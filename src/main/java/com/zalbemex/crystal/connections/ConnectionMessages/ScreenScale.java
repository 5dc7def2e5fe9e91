/*
 * Supplies render scales: either the app's display density, or the device's pixel width divided by
 * an artboard width.
 */
package com.zalbemex.crystal.connections.ConnectionMessages;

import android.content.res.Resources;

import com.zalbemex.crystal.App;

public class ScreenScale {
    @Deprecated
    static float density() {
        return App.getInstance().getResources().getDisplayMetrics().density;
    }

    static float scaleForWidth(int width) {
        // This is float division, so 1080 pixels over a width of 360 gives 3.0.
        return (float) Resources.getSystem().getDisplayMetrics().widthPixels / width;
    }
}
