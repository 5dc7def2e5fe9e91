/*
 * Drives the upsell prompt, the subscribe and donation screens, and SubscriptionManager's checks
 * against BillingProcessor's test mode, where a purchase exists only once a test records one, so
 * every buy or donate attempt here ends in failure. Prompts are raised through UpsellPrompts and
 * found as the latest dialog, and analytics are checked in the event list that FirebaseAnalytics
 * keeps. Clicks, cancels and billing answers are delivered through the main looper, so each step
 * idles it before asserting.
 */
package com.zalbemex.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalbemex.crystal.analytics.SubscriptionManager;
import com.zalbemex.crystal.views.DonationActivity;
import com.zalbemex.crystal.views.InfoActivity;
import com.zalbemex.crystal.views.SubscribeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Test purchases are recorded through static BillingProcessor calls, so they are cleared after
     * each test to keep one test's purchase from answering SubscriptionManager in the next.
     */
    @After
    public void forgetPurchases() {
        BillingProcessor.clearTestPurchases();
    }

    @Test
    public void upsellOpensSubscribeScreenWhereSubscribingEndsUnpaid() {
        // Events logged before this point, such as those from starting the activity, are excluded,
        // because assertNotLogged looks only from this index on.
        int logged = events().size();
        Activity host = Robolectric.setupActivity(InfoActivity.class);
        AlertDialog prompt = showPrompt(host, SourceNames.SKETCH_CLOUD);
        assertEquals("Go Pro", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertLastEvent("upsell_prompt_action_positive", "sketch_cloud");

        // Takes the start out of the shadow's queue; SubscribeActivity is then built from that
        // very intent so it sees the feature code extra, which selects the cloud text checked
        // below.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, started).setup().get();
        assertEquals(text(R.string.upsell_prompt_cloud_content),
                ((TextView) screen.findViewById(R.id.subscribe_feature_text)).getText().toString());
        ViewGroup options = screen.findViewById(R.id.subscribe_options);
        // There is one button per SubscriptionView value, in order, so child 0 is the monthly one.
        assertEquals(SubscriptionManager.SubscriptionView.values().length, options.getChildCount());
        Button monthly = (Button) options.getChildAt(0);
        assertTrue(monthly.getText().toString().startsWith("Subscribe: Crystal Pro (monthly), £1.99"));

        monthly.performClick();
        // The failed billing answer arrives on the main looper. Afterwards the screen shows the
        // failure, the button is enabled again, the activity is not finishing, no PURCHASE event
        // has been logged since the count above, and the user is not subscribed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.subscribe_failed),
                ((TextView) screen.findViewById(R.id.subscribe_status_text)).getText().toString());
        assertTrue(monthly.isEnabled());
        assertFalse(screen.isFinishing());
        assertNotLogged(FirebaseAnalytics.Event.PURCHASE, logged);
        assertFalse(SubscriptionManager.getInstance().isSubscribed());
    }

    @Test
    public void donatingEndsUnpaid() {
        DonationActivity screen = Robolectric.setupActivity(DonationActivity.class);
        assertEquals("Hi, I'm Alex", screen.getTitle().toString());
        Button donate = screen.findViewById(R.id.donate_iap_button);
        assertEquals("Donate £1 (excl VAT)", donate.getText().toString());

        donate.performClick();
        // The button is disabled while the donation is pending, so it cannot be pressed twice;
        // idling delivers the failure, which re-enables it with its label unchanged.
        assertFalse(donate.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(donate.isEnabled());
        assertEquals("Donate £1 (excl VAT)", donate.getText().toString());
        // The failure text may be in any view of the window, so the whole decor view is searched.
        assertNotNull(findText(screen.getWindow().getDecorView(), text(R.string.donation_failed)));
        assertFalse(SubscriptionManager.getInstance().hasPurchases());
    }

    @Test
    public void upsellPromptForEachFeatureAndItsAnswersAreLogged() {
        Activity host = Robolectric.setupActivity(InfoActivity.class);
        // Each row holds the feature code, the expected title and message strings, and the
        // expected icon drawable, where 0 means the icon view must be gone. Code 1 matches neither
        // named feature and expects the generic texts.
        int[][] cases = {
                {SourceNames.SKETCH_CLOUD, R.string.upsell_prompt_cloud_title, R.string.upsell_prompt_cloud_content,
                        R.drawable.ic_pro_cloud},
                {SourceNames.OFFLINE_DOCUMENTS, R.string.upsell_prompt_offline_title,
                        R.string.upsell_prompt_offline_content, R.drawable.ic_pro_download},
                {1, R.string.upsell_prompt_generic_title, R.string.upsell_prompt_generic_content, 0},
        };
        for (int[] c : cases) {
            // This is the source parameter that every answer must carry for this code.
            String source = SourceNames.getSourceName(c[0]);
            AlertDialog prompt = showPrompt(host, c[0]);
            assertEquals(text(c[1]), ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals(text(c[2]), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
            ImageView icon = prompt.findViewById(android.R.id.icon);
            if (c[3] != 0) {
                assertEquals(View.VISIBLE, icon.getVisibility());
                // Checks that the icon was created from that drawable resource, not only that some
                // image is set.
                assertEquals(c[3], shadowOf(icon.getDrawable()).getCreatedFromResId());
            } else {
                assertEquals(View.GONE, icon.getVisibility());
            }

            click(prompt, DialogInterface.BUTTON_NEGATIVE);
            assertLastEvent("upsell_prompt_action_negative", source);
            // Cancelling, as with the back key, counts as a negative answer too; the cancel
            // reaches its handler only when the looper is idled.
            showPrompt(host, c[0]).cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertLastEvent("upsell_prompt_action_negative", source);
            click(showPrompt(host, c[0]), DialogInterface.BUTTON_POSITIVE);
            assertLastEvent("upsell_prompt_action_positive", source);
            // Each positive answer starts SubscribeActivity carrying the code as KEY_FEATURE_CODE;
            // a value of -1 would mean the extra is missing.
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(c[0], started.getIntExtra("KEY_FEATURE_CODE", -1));
        }
        // Every start was taken inside the loop, so an empty queue proves that negative answers
        // and cancels started nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void gateAnswersUnpaidUntilATestRecordsAPurchase() {
        SubscriptionManager gate = SubscriptionManager.getInstance();
        assertFalse(gate.isSubscribed());
        assertFalse(gate.hasPurchases());

        // A one-off purchase makes hasPurchases true but not isSubscribed. After clearing, a
        // subscription with an unknown SKU does the same, and only the YEARLY view's SKU makes
        // isSubscribed true.
        BillingProcessor.recordTestPurchase("donation_5");
        assertFalse(gate.isSubscribed());
        assertTrue(gate.hasPurchases());

        BillingProcessor.clearTestPurchases();
        BillingProcessor.recordTestSubscription("some_other_subscription");
        assertFalse(gate.isSubscribed());
        assertTrue(gate.hasPurchases());

        BillingProcessor.recordTestSubscription(SubscriptionManager.SubscriptionView.YEARLY.product.sku.id);
        assertTrue(gate.isSubscribed());
    }

    /**
     * Idles because the prompt is shown through the main looper; the prompt must then be the
     * latest dialog and be showing.
     */
    private static AlertDialog showPrompt(Activity host, int featureCode) {
        UpsellPrompts.showUpsellPrompt(host, featureCode);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    // the dialog hands a button's click to its handler on the main looper
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static List<FirebaseAnalytics.LoggedEvent> events() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
    }

    /**
     * Checks only the newest event: the answer's event must be the last one logged, and it must
     * carry this source.
     */
    private static void assertLastEvent(String name, String source) {
        List<FirebaseAnalytics.LoggedEvent> events = events();
        FirebaseAnalytics.LoggedEvent last = events.get(events.size() - 1);
        assertEquals(name, last.name);
        assertEquals(source, last.params.getString("source"));
    }

    /**
     * Fails on any event of that name at or after index since, and prints the offending event.
     */
    private static void assertNotLogged(String name, int since) {
        List<FirebaseAnalytics.LoggedEvent> events = events();
        for (FirebaseAnalytics.LoggedEvent event : events.subList(since, events.size())) {
            assertFalse(event.toString(), name.equals(event.name));
        }
    }

    /**
     * Searches depth first and returns the first exact full-text match; visibility is not checked.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
