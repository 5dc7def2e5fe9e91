package com.zalbemex.crystal.views;

import android.widget.SeekBar;

// Keeps the donate label on the selected amount; once the user moves the bar the hint is not shown again
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final DonationActivity activity;

    SeekBarListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.updateDonateLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.hintAnimator.cancel();
        activity.preferences.edit().putBoolean("KEY_HAS_SCROLLED_DONATE", true).apply();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
