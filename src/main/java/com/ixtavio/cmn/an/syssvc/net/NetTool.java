/*
 * Answers whether the active network is connected and whether it is Wi-Fi; both checks go through
 * activeNetwork, and a null from it reads as false.
 */
package com.ixtavio.cmn.an.syssvc.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the device's active network. */
public final class NetTool {
    private NetTool() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service yields null, the same as having no active network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
