package com.zalbemex.crystal.views;

import androidx.appcompat.app.ActionBar;

/**
 * Second step of showing the artboard screen's chrome: the toolbar.
 */
class ShowChromeTask implements Runnable {

    private final ArtboardsActivity activity;

    ShowChromeTask(ArtboardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }
}
