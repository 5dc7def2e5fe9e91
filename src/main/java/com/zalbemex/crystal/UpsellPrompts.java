/*
 * Shows a subscription upsell dialog whose title, body and optional icon are chosen by an integer
 * feature code, with the positive button text read from remote config. Accepting logs a positive
 * upsell action and opens the subscribe screen for that code; the cancel button and cancelling the
 * dialog both log a negative action.
 */
package com.zalbemex.crystal;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.views.SubscribeActivity;

public class UpsellPrompts {

    public static void showUpsellPrompt(Activity context, int featureCode) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(getTitleRes(featureCode));
        builder.content(getContentRes(featureCode));
        builder.positiveText(getPositiveText(featureCode));

        builder.negativeText(R.string.btn_cancel);
        builder.onPositive((dialog, which) -> {
            Analytics.getInstance().logUpsellAction(AnalyticsEvent.UPSELL_PROMPT_ACTION_POSITIVE, featureCode);
            context.startActivity(SubscribeActivity.createIntent(context, featureCode));
        });
        builder.onNegative((dialog, which) -> {
            Analytics.getInstance().logUpsellAction(AnalyticsEvent.UPSELL_PROMPT_ACTION_NEGATIVE, featureCode);
            dialog.dismiss();
        });
        // Cancelling the dialog without a button is logged the same as the cancel button, so
        // declines are counted either way.
        builder.cancelListener(dialog -> {
            Analytics.getInstance().logUpsellAction(AnalyticsEvent.UPSELL_PROMPT_ACTION_NEGATIVE, featureCode);
            dialog.dismiss();
        });
        // getIconRes returns -1 for codes without an icon, so those dialogs show none.
        if (getIconRes(featureCode) >= 0) {
            builder.iconRes(getIconRes(featureCode));
        }
        builder.show();
    }

    /**
     * The feature code is not used; every prompt gets the same remote-config string.
     */
    private static String getPositiveText(int featureCode) {
        return Analytics.getInstance().getRemoteConfig().getString("pro_prompt_positive_text");
    }

    private static int getContentRes(int featureCode) {
        // Only codes 3 and 2 have specific strings; any other value, including 0 or a negative
        // code, falls to the generic title and content and gets no icon.
        if (featureCode == 3) {
            return R.string.upsell_prompt_cloud_content;
        } else if (featureCode == 2) {
            return R.string.upsell_prompt_offline_content;
        } else {
            return R.string.upsell_prompt_generic_content;
        }
    }

    private static int getIconRes(int featureCode) {
        if (featureCode == 3) {
            return R.drawable.ic_pro_cloud;
        } else if (featureCode == 2) {
            return R.drawable.ic_pro_download;
        } else {
            return -1;
        }
    }

    private static int getTitleRes(int featureCode) {
        if (featureCode == 3) {
            return R.string.upsell_prompt_cloud_title;
        } else if (featureCode == 2) {
            return R.string.upsell_prompt_offline_title;
        } else {
            return R.string.upsell_prompt_generic_title;
        }
    }
}
