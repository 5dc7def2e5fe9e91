/*
 * Cancels the running seek bar hint animation and sets the bar back to zero when a touch goes down
 * anywhere on the root view.
 */
package com.zalbemex.crystal.views;

import android.view.MotionEvent;
import android.view.View;

// Any touch on the screen stops the seek bar hint
class RootTouchListener implements View.OnTouchListener {

    private final DonationActivity activity;

    RootTouchListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && activity.hintAnimator.isRunning()) {
            activity.hintAnimator.cancel();
            activity.amountSeekBar.setProgress(0);
        }
        // False leaves the touch unconsumed, so child views still receive it.
        return false;
    }
}
