/*
 * Shows the subscription options for the feature code it was started with and starts a purchase
 * when one is tapped. onCreate builds one button per SubscriptionView value and creates the
 * billing processor that reports back through billingListener. subscribe disables every button
 * until the listener either finishes the screen with RESULT_OK on a purchase, or shows a failure
 * message and re-enables the buttons on a billing error. onActivityResult hands results to the
 * processor first, and onDestroy releases it.
 */
package com.zalbemex.crystal.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.SourceNames;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.SubscriptionManager.SubscriptionView;
import com.zalbemex.crystal.listeners.BillingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

// Offers the subscription and starts its purchase through the billing processor.
public class SubscribeActivity extends AppCompatActivity {

    private static final String KEY_FEATURE_CODE = "KEY_FEATURE_CODE";

    private final List<Button> subscribeButtons = new ArrayList<>();

    private BillingProcessor billingProcessor;
    private TextView statusText;
    private int featureCode;

    private final BillingListener billingListener = new BillingListener() {
        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            // A product id with no SubscriptionView still finishes the screen with RESULT_OK; it
            // just logs no purchase event.
            SubscriptionView view = SubscriptionView.forSku(productId);
            if (view != null) {
                Analytics.getInstance().logPurchase(view, SourceNames.getSourceName(featureCode), isFeatureExpanded());
            }
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onPurchaseHistoryRestored() {
            Timber.d("onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            Timber.w(error, "subscription not completed, billing error " + errorCode);
            statusText.setText(R.string.subscribe_failed);
            // Turning the buttons back on lets the user try again after a failure.
            setButtonsEnabled(true);
        }

        @Override
        public void onBillingInitialized() {
            Timber.d("onBillingInitialized");
        }
    };

    /**
     * The feature code travels as an int extra, and onCreate reads it back with 0 as the default
     * when it is absent.
     */
    public static Intent createIntent(Context context, int featureCode) {
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra(KEY_FEATURE_CODE, featureCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        featureCode = getIntent().getIntExtra(KEY_FEATURE_CODE, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.subscribe_title);

        TextView featureText = findViewById(R.id.subscribe_feature_text);
        featureText.setText(getFeatureTextRes(featureCode));
        statusText = findViewById(R.id.subscribe_status_text);

        billingProcessor = new BillingProcessor(this, null, billingListener);

        ViewGroup options = findViewById(R.id.subscribe_options);
        for (SubscriptionView view : SubscriptionView.values()) {
            Button button = new Button(this);
            button.setText(getString(R.string.subscribe_option, view.product.title, formatPrice(view)));
            // The lambda captures this iteration's view, so each button subscribes to its own
            // product.
            button.setOnClickListener(v -> subscribe(view));
            options.addView(button);
            // Kept in a list so setButtonsEnabled can switch them all together.
            subscribeButtons.add(button);
        }

        Analytics.getInstance().logScreenView(SourceNames.getSourceName(featureCode));
    }

    private void subscribe(SubscriptionView view) {
        statusText.setText(R.string.subscribe_pending);
        // Disabled while the purchase runs so a second tap cannot start another one; only a
        // billing error turns them back on.
        setButtonsEnabled(false);
        billingProcessor.subscribe(this, view.product.sku.id);
    }

    private void setButtonsEnabled(boolean enabled) {
        for (Button button : subscribeButtons) {
            button.setEnabled(enabled);
        }
    }

    // The screen names the feature the upsell prompt came from, if it came from one
    private boolean isFeatureExpanded() {
        // True exactly for the two feature codes that getFeatureTextRes gives their own text;
        // every other code counts as not expanded.
        return featureCode == SourceNames.SKETCH_CLOUD || featureCode == SourceNames.OFFLINE_DOCUMENTS;
    }

    private static int getFeatureTextRes(int featureCode) {
        if (featureCode == SourceNames.SKETCH_CLOUD) {
            return R.string.upsell_prompt_cloud_content;
        } else if (featureCode == SourceNames.OFFLINE_DOCUMENTS) {
            return R.string.upsell_prompt_offline_content;
        } else {
            return R.string.upsell_prompt_generic_content;
        }
    }

    private static String formatPrice(SubscriptionView view) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
        format.setCurrency(Currency.getInstance(view.product.price.currencyCode));
        // Micros are millionths of the currency unit: 2990000 micros in GBP becomes 2.99 and, with
        // the UK locale, is formatted as £2.99.
        return format.format(view.product.price.amountMicros / 1000000.0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate only closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees the result first, and only results it does not handle reach the
        // superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Released here so the processor does not outlive the screen; skipped if it was never
        // created.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }
}
