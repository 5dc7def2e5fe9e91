/*
 * Tells the donation screen how a donation ended: success shows the thank-you and an error shows a
 * snackbar, and both first put the donate button back as it was before the click.
 */
package com.zalbemex.crystal.views;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.material.snackbar.Snackbar;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.listeners.BillingListener;

import timber.log.Timber;

// DonationActivity's billing events: a completed donation shows the thank-you, a failed one restores the button
class BillingEventListener implements BillingListener {

    private final DonationActivity activity;

    BillingEventListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Timber.i("donation purchased: " + productId);
        restoreDonateButton();
        activity.showThankYou();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Timber.d("onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Timber.w(error, "donation not completed, billing error " + errorCode);
        restoreDonateButton();
        Snackbar.make(activity.rootView, R.string.donation_failed, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
        Timber.d("onBillingInitialized");
    }

    private void restoreDonateButton() {
        // pendingText holds the label saved on click; clearing it means a second event re-enables
        // the button but does not set a stale label again.
        if (activity.pendingText != null) {
            activity.donateButton.setText(activity.pendingText);
            activity.pendingText = null;
        }
        // Re-enabled on every path, even when no label was saved.
        activity.donateButton.setEnabled(true);
    }
}
