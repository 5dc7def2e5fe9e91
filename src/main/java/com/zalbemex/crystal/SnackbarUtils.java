/*
 * Shows, updates and dismisses a single indefinite Snackbar that callers keep and pass back in. An
 * existing one is reused rather than stacking new ones. Connection states map to fixed messages,
 * and an auto-dismiss variant hides the bar after three seconds.
 */
package com.zalbemex.crystal;

import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import com.zalbemex.crystal.analytics.ServerManager;

public class SnackbarUtils {

    /**
     * SUSPENDED and ATTEMPTING_CONNECTION show their message. NONE dismisses the bar and returns
     * null, so the caller drops its reference. Any other state throws.
     */
    public static Snackbar showConnectionSnackbar(ServerManager.ConnectionState connectionState, Snackbar snackbar, CoordinatorLayout layout) {
        switch (connectionState) {
            case SUSPENDED:
                return SnackbarUtils.showSnackbar(snackbar, "Lost server connection", layout, null, null);
            case ATTEMPTING_CONNECTION:
                return SnackbarUtils.showSnackbar(snackbar, "Attempting to reconnect", layout, null, null);
            case NONE:
                SnackbarUtils.dismissSnackbar(snackbar);
                return null;
            default:
                throw new RuntimeException("Unknown error: " + connectionState);
        }
    }

    public static void dismissSnackbar(Snackbar snackbar) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * A null snackbar is created on parentView; otherwise only its text changes and parentView
     * goes unused. The action is replaced on each call, and a null text or listener leaves no
     * action shown.
     */
    public static Snackbar showSnackbar(Snackbar snackbar, String message, CoordinatorLayout parentView, @Nullable String actionText, @Nullable View.OnClickListener listener) {

        if (snackbar == null) {
            snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_INDEFINITE);
        } else {
            snackbar.setText(message);
        }

        snackbar.setAction(actionText, listener);
        snackbar.show();

        return snackbar;
    }

    public static Snackbar showSnackbarAutoDismiss(Snackbar snackbar, String message, CoordinatorLayout parentView, @Nullable String actionText, @Nullable View.OnClickListener listener) {
        final Snackbar finalSnackbar = snackbar = showSnackbar(snackbar, message, parentView, actionText, listener);
        // The no-argument Handler posts to the calling thread's Looper. After 3000 ms the bar is
        // dismissed, but only if it is still shown.
        new Handler().postDelayed(() -> {
            if (finalSnackbar != null && finalSnackbar.isShown()) {
                finalSnackbar.dismiss();
            }
        }, 3000);

        return finalSnackbar;
    }
}
