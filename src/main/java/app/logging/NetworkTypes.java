/*
 * Reduces the active network to one of three labels: "phone", "wifi" or "NET_TYPE_NONE". The
 * ConnectivityManager is looked up from the first context passed in and kept in a static field for
 * every later call.
 */
package app.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypes {

    private static ConnectivityManager connectivityManager;

    public static String getNetworkType(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (connectivityManager == null) {
            return "NET_TYPE_NONE";
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String netType = "NET_TYPE_NONE";
        // With no active network the label stays "NET_TYPE_NONE", and MMS and Bluetooth give it
        // too; mobile and any type not listed count as "phone".
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    netType = "phone";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    netType = "wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_BLUETOOTH:
                    netType = "NET_TYPE_NONE";
                    break;
                default:
                    netType = "phone";
                    break;
            }
        }

        return netType;
    }
}
