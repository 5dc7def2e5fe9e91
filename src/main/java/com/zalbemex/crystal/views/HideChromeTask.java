/*
 * Hides the system bars on the artboard pager according to the display settings whenever it runs.
 */
package com.zalbemex.crystal.views;

import android.view.View;

import com.zalbemex.crystal.analytics.DisplaySettings;

/**
 * Second step of hiding the artboard screen's chrome: the system bars the display settings hide.
 */
class HideChromeTask implements Runnable {

    private final ArtboardsActivity activity;

    HideChromeTask(ArtboardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DisplaySettings settings = DisplaySettings.getInstance();
        // These layout flags are always set, so the content is laid out as if the bars were hidden
        // and does not move when they appear or disappear.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (settings.isStatusBarHidden()) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (settings.isNavigationHidden()) {
            // Sticky immersive lets a swipe show the navigation bar briefly without undoing these
            // hide flags.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        activity.pager.setSystemUiVisibility(flags);
    }
}
