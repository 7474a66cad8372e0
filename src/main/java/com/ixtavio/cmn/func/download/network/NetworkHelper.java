/*
 * Looks up the active network's type and keeps the application context rather than the caller's;
 * getInstance builds a new helper on each call.
 */
package com.ixtavio.cmn.func.download.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The type of the active network: -1 none, 0 mobile, else ConnectivityManager's other types. */
public final class NetworkHelper {
    private final Context context;

    private NetworkHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NetworkHelper getInstance(Context context) {
        return new NetworkHelper(context);
    }

    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is present but not connected counts as none and gives -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }
}
