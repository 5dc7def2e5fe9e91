package com.zalbemex.crystal.listeners;

import com.anjlab.android.iab.v3.BillingProcessor;

/**
 * What a screen hears from its billing processor: purchases, restored history, errors and readiness.
 */
public interface BillingListener extends BillingProcessor.IBillingHandler {
}
