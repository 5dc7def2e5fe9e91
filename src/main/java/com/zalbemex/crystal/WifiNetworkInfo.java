/*
 * Names the current network for display: "Tethering" when the device's own hotspot is on,
 * otherwise the connected Wi-Fi SSID, otherwise null. Hotspot state comes from calling
 * WifiManager's hidden getWifiApState through reflection and comparing it with the local enabled
 * constant, and any reflection error counts as off.
 */
package com.zalbemex.crystal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiNetworkInfo {
    public static String getCurrentNetworkName(WifiManager wm, ConnectivityManager cm) {
        if (isTetheringEnabled(wm))
            return "Tethering";
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            // getSSID wraps named networks in double quotes, and replace removes every quote, so
            // "\"Home\"" becomes Home.
            return wifiInfo.getSSID().replace("\"", "");
        }
        return null;
    }

    public static boolean isTetheringEnabled(WifiManager wm) {
        final int WIFI_AP_STATE_ENABLED = 13;
        try {
            Method method = wm.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            int actualState = (Integer) method.invoke(wm, (Object[]) null);
            if (actualState == WIFI_AP_STATE_ENABLED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
