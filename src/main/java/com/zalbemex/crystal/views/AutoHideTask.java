package com.zalbemex.crystal.views;

/**
 * Hides the artboard screen's chrome a while after it was shown.
 */
class AutoHideTask implements Runnable {

    private final ArtboardsActivity activity;

    AutoHideTask(ArtboardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideChrome();
    }
}
