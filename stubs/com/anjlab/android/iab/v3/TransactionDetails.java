// Stand-in for android-inapp-billing-v3's com.anjlab.android.iab.v3.TransactionDetails (see BillingProcessor.java).
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    public final String productId;

    public TransactionDetails(String productId) {
        this.productId = productId;
    }
}
