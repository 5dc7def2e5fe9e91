/*
 * Formats a log line as a level prefix, an optional bracketed tag and the message, so Log.WARN,
 * tag "Net" and message "down" give "[WARN] [Net] down". Priorities outside the android.util.Log
 * levels print their number, such as "[UNKNOWN(9)] ", and a null tag adds nothing.
 */
package com.zalbemex.crystal;

import android.util.Log;

class LogFormatter {
    public static String formatLogMessage(int priority, String tag, String message) {
        if (tag != null)
            message = "[" + tag + "] " + message;
        return getLogPriorityPrefix(priority) + message;
    }

    public static String getLogPriorityPrefix(int priority) {
        String prefix = "[UNKNOWN("+priority+")] ";
        switch (priority) {
            case Log.VERBOSE:
                prefix = "[VERBOSE] ";
                break;
            case Log.DEBUG:
                prefix = "[DEBUG] ";
                break;
            case Log.INFO:
                prefix = "[INFO] ";
                break;
            case Log.WARN:
                prefix = "[WARN] ";
                break;
            case Log.ERROR:
                prefix = "[ERROR] ";
                break;
            case Log.ASSERT:
                prefix = "[ASSERT] ";
                break;
            default:
                break;
        }
        return prefix;
    }
}
