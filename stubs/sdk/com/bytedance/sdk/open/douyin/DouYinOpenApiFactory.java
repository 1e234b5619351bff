/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public final class DouYinOpenApiFactory {
    private static DouYinOpenConfig config;

    private DouYinOpenApiFactory() {}

    public static void init(DouYinOpenConfig c) { config = c; }

    public static DouYinOpenConfig getConfig() { return config; }

    public static DouYinOpenApi create(Activity activity) { return new DouYinOpenApi(activity, config); }
}
