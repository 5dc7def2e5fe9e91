package com.zalbemex.crystal.views;

import android.view.View;

/**
 * A click on the artboard screen shows or hides its chrome.
 */
class ToggleChromeListener implements View.OnClickListener {

    private final ArtboardsActivity activity;

    ToggleChromeListener(ArtboardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleChrome();
    }
}
