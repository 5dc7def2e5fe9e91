/*
 * Scrolls the donation screen down to the donate button when a layout makes its view shorter.
 */
package com.zalbemex.crystal.views;

import android.view.View;

// When the screen gets shorter, keeps the donate button in view
class LayoutChangeListener implements View.OnLayoutChangeListener {

    private final DonationActivity activity;

    LayoutChangeListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Skips a first layout with no old height; otherwise reacts only to shrinking, e.g. 800 to
        // 500, never to growing.
        if (oldBottom - oldTop > 0 && bottom - top < oldBottom - oldTop) {
            // Posted so the scroll runs after this layout pass, when the button's bottom has its
            // new value.
            activity.scrollView.post(() -> activity.scrollView.smoothScrollTo(0, activity.donateButton.getBottom()));
        }
    }
}
