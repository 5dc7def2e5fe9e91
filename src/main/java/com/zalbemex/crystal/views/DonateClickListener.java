package com.zalbemex.crystal.views;

import android.view.View;

import com.zalbemex.crystal.R;

// Starts the donation of the amount the seek bar selects; the button shows the pending state until billing answers
class DonateClickListener implements View.OnClickListener {

    private final DonationActivity activity;

    DonateClickListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int amount = activity.nearestAmount(activity.amountSeekBar.getProgress());
        activity.pendingText = activity.donateButton.getText().toString();
        activity.donateButton.setText(R.string.donation_pending);
        activity.donateButton.setEnabled(false);
        activity.billingProcessor.purchase(activity, "donation_" + amount);
    }
}
