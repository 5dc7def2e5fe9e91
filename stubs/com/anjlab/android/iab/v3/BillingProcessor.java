// Stand-in for android-inapp-billing-v3's com.anjlab.android.iab.v3.BillingProcessor (Google Play billing cannot be
// had here). It answers unpaid: nothing is owned, and every purchase or subscription attempt ends in
// IBillingHandler.onBillingError. No start, setting or app class can change that; only a test's own call to
// recordTestPurchase / recordTestSubscription (and clearTestPurchases) changes what is owned.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingProcessor {

    /** Google Play's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static final Set<String> ownedProducts = new CopyOnWriteArraySet<>();
    private static final Set<String> ownedSubscriptions = new CopyOnWriteArraySet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private IBillingHandler eventHandler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.eventHandler = handler;
        this.handler.post(() -> {
            if (eventHandler != null) {
                eventHandler.onBillingInitialized();
            }
        });
    }

    /** Test use only: records that the product is owned. */
    public static void recordTestPurchase(String productId) {
        ownedProducts.add(productId);
    }

    /** Test use only: records that the subscription is owned. */
    public static void recordTestSubscription(String productId) {
        ownedSubscriptions.add(productId);
    }

    /** Test use only: forgets what recordTestPurchase / recordTestSubscription recorded. */
    public static void clearTestPurchases() {
        ownedProducts.clear();
        ownedSubscriptions.clear();
    }

    public boolean isPurchased(String productId) {
        return ownedProducts.contains(productId);
    }

    public boolean isSubscribed(String productId) {
        return ownedSubscriptions.contains(productId);
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedProducts);
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions);
    }

    /** Unpaid: the attempt fails through onBillingError. */
    public boolean purchase(Activity activity, String productId) {
        return fail();
    }

    /** Unpaid: the attempt fails through onBillingError. */
    public boolean subscribe(Activity activity, String productId) {
        return fail();
    }

    private boolean fail() {
        handler.post(() -> {
            if (eventHandler != null) {
                eventHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    /**
     * Always false in this stub, so no result counts as handled. The real library returns true for
     * its own purchase-flow request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        eventHandler = null;
    }
}
