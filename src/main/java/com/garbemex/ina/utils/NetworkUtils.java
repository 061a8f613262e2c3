/*
 * Asks ConnectivityManager for the active network and reports whether it is connected.
 */
package com.garbemex.ina.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク接続の状態を調べます。
 */
public class NetworkUtils {

    /**
     * 端末がいまネットワークに接続しているか
     */
    public static boolean isConnectionNow(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
