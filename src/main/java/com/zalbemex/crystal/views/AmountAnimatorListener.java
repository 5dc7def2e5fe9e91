package com.zalbemex.crystal.views;

import android.animation.ValueAnimator;

// Moves the amount seek bar with the hint animation's value
class AmountAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    private final DonationActivity activity;

    AmountAnimatorListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values. Float values would throw ClassCastException
        // here.
        activity.amountSeekBar.setProgress((Integer) animation.getAnimatedValue());
    }
}
