/*
 * Reports connectivity as an int flag taken from ConnectivityManager's active network.
 */
package com.melmera.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * @return 0 when no network is connected, 1 when one is
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Both a missing active network (null) and one that is still connecting give 0.
        return info != null && info.isConnected() ? 1 : 0;
    }
}
