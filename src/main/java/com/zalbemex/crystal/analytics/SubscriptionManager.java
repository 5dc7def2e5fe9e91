/*
 * Answers whether the user owns a subscription by asking one BillingProcessor, made when the
 * single instance is first requested. The offered products are fixed in the SubscriptionView enum,
 * each with a SKU, a title and a price. isSubscribed checks only those SKUs, while hasPurchases
 * counts anything the processor lists as owned. The billing callbacks only log.
 */
package com.zalbemex.crystal.analytics;

import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zalbemex.crystal.App;
import com.zalbemex.crystal.listeners.BillingListener;

import timber.log.Timber;

/**
 * The subscription gate: asks the billing processor what is owned.
 */
public class SubscriptionManager {

    /** The subscriptions the subscribe screen offers. */
    public enum SubscriptionView {
        /**
         * Taking amountMicros as millionths of the currency unit, 1_990_000 is 1.99 GBP and
         * 14_990_000 is 14.99 GBP.
         */
        MONTHLY(new Product("crystal_pro_monthly", "Crystal Pro (monthly)", "GBP", 1_990_000L)),
        YEARLY(new Product("crystal_pro_yearly", "Crystal Pro (yearly)", "GBP", 14_990_000L));

        public final Product product;

        SubscriptionView(Product product) {
            this.product = product;
        }

        /**
         * Compares SKU ids exactly; an unknown id, or null, matches no entry and returns null, so
         * callers must handle null.
         */
        @Nullable
        public static SubscriptionView forSku(String skuId) {
            for (SubscriptionView view : values()) {
                if (view.product.sku.id.equals(skuId)) {
                    return view;
                }
            }
            return null;
        }
    }

    public static class Product {
        public final Sku sku;
        public final String title;
        public final Price price;

        Product(String skuId, String title, String currencyCode, long amountMicros) {
            this.sku = new Sku(skuId);
            this.title = title;
            this.price = new Price(currencyCode, amountMicros);
        }
    }

    public static class Sku {
        public final String id;

        Sku(String id) {
            this.id = id;
        }
    }

    public static class Price {
        public final String currencyCode;
        public final long amountMicros;

        Price(String currencyCode, long amountMicros) {
            this.currencyCode = currencyCode;
            this.amountMicros = amountMicros;
        }
    }

    /**
     * Null until getInstance first runs; afterwards every caller shares this instance and its
     * billing processor.
     */
    @Nullable
    private static SubscriptionManager instance;

    private final BillingProcessor billingProcessor;

    private SubscriptionManager() {
        // Every callback here only logs; purchases themselves are handled by whichever screen owns
        // its own processor and listener.
        billingProcessor = new BillingProcessor(App.getInstance(), null, new BillingListener() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                Timber.i("purchased " + productId);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Timber.i("purchase history restored");
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Timber.w(error, "billing error " + errorCode);
            }

            @Override
            public void onBillingInitialized() {
                // Logs the subscription state once billing is ready, by running the same SKU check
                // that callers use.
                Timber.i("billing initialized, subscribed: " + isSubscribed());
            }
        });
    }

    /**
     * Called only for its side effect: it creates the instance and so starts the billing processor
     * early.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Synchronized, so two threads calling at the same moment still create only one instance and
     * one billing processor.
     */
    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    /** True when any of the offered subscriptions is owned. */
    public boolean isSubscribed() {
        // Returns at the first owned SKU, so owning either MONTHLY or YEARLY is enough.
        for (SubscriptionView view : SubscriptionView.values()) {
            if (billingProcessor.isSubscribed(view.product.sku.id)) {
                return true;
            }
        }
        return false;
    }

    /** True when anything at all is owned: a subscription or a one-off purchase. */
    public boolean hasPurchases() {
        // Unlike isSubscribed, this also counts owned subscriptions that SubscriptionView does not
        // list, as well as one-off products.
        return !billingProcessor.listOwnedSubscriptions().isEmpty()
                || !billingProcessor.listOwnedProducts().isEmpty();
    }
}
