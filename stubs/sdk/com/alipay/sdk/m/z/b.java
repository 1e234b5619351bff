/*
 * Stand-in for the Alipay SDK part that com.alipay.sdk.m.x.c calls and that
 * alipaysdk-android 15.8.40 does not hold: the device's active network, written from that call.
 */
package com.alipay.sdk.m.z;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class b {
    /** The active network, or null when there is none. */
    public static NetworkInfo a(Object caller, Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
