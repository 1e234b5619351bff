/*
 * Supplies device and environment strings: constant zero-digit identifiers, a lazily created
 * shared instance, and static helpers for network type and locale. The static a(Context) reaches
 * the shared instance through b(Context) and trims its composed identifier.
 */
package com.alipay.sdk.m.x;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class c {
    public static final String a = "";
    public static c instance;

    public c(Context context) {
    }

    /**
     * Only the first call creates the instance; later calls ignore their context.
     */
    public static c b(Context context) {
        if (instance == null) {
            instance = new c(context);
        }
        return instance;
    }

    /**
     * Joins b() and c() with "|"; with both returning fifteen zeros, the result is 31 characters.
     */
    public String a() {
        String prefix = b() + "|";
        String imei = c();
        if (!TextUtils.isEmpty(imei)) {
            return prefix + imei;
        }
        return prefix + "000000000000000";
    }

    public String c() {
        return "000000000000000";
    }

    public String b() {
        return "000000000000000";
    }

    public String d() {
        return "";
    }

    public static h d(Context context) {
        try {
            NetworkInfo info = com.alipay.sdk.m.z.b.a(null, context);
            // Type 0 (mobile) maps its subtype through h.a, and type 1 is WIFI; any other type, a
            // null info or an exception gives NONE.
            if (info != null && info.getType() == 0) {
                return h.a(info.getSubtype());
            }
            if (info != null && info.getType() == 1) {
                return h.WIFI;
            }
            return h.NONE;
        } catch (Exception e) {
            return h.NONE;
        }
    }

    public static String c(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return context.getResources().getConfiguration().locale.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String a(Context context) {
        // Keeps the first eight characters of a(), here eight zeros.
        return b(context).a().substring(0, 8);
    }
}
