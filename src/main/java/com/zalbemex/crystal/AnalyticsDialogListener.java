/*
 * Logs a fixed analytics event through the shared Analytics instance each time the dialog it
 * listens to is shown.
 */
package com.zalbemex.crystal;

import android.content.DialogInterface;

import com.zalbemex.crystal.analytics.Analytics;

public class AnalyticsDialogListener implements DialogInterface.OnShowListener {

    private final AnalyticsEvent event;

    public AnalyticsDialogListener(AnalyticsEvent event) {
        this.event = event;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Analytics.getInstance().logEvent(event);
    }
}
