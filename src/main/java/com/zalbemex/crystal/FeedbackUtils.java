/*
 * Static, stateless helpers for feedback and settings: they read the tracking preference, hide the
 * soft keyboard, capitalise a manufacturer name, check an email, and build intents that open the
 * app's store page or send feedback by email.
 */
package com.zalbemex.crystal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class FeedbackUtils {

    public static boolean isTrackingEnabled(Context context) {
        // If the key has never been stored, tracking counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("KEY_PREF_TRACKING_ENABLED", true);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If there is no input service or no view, the keyboard is left as it is.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // The manufacturer's name, capitalised ("samsung" -> "Samsung")
    public static String getDeviceName(String manufacturer) {
        // A null or empty name gives an empty string, so charAt(0) below never runs on an empty
        // value.
        if (TextUtils.isEmpty(manufacturer)) {
            return "";
        }
        return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static Intent getStoreIntent(Activity activity) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
    }

    public static String getFeedbackAddress() {
        return "feedback@website.example";
    }

    public static void sendFeedback(Activity activity, String address, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The subject is also the chooser's title.
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
