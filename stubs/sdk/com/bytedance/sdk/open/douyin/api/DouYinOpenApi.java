/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;

/**
 * authorize() opens the Douyin app's authorization screen; the Douyin app answers by starting the
 * caller's entry activity with the extras below, which handleIntent() turns back into a Response.
 */
public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_AUTHORIZE = DOUYIN_PACKAGE + ".action.AUTHORIZE";
    public static final String EXTRA_CLIENT_KEY = "douyin.client_key";
    public static final String EXTRA_SCOPE = "douyin.scope";
    public static final String EXTRA_STATE = "douyin.state";
    public static final String EXTRA_CALLER_PACKAGE = "douyin.caller_package";
    public static final String EXTRA_CALLER_ENTRY = "douyin.caller_entry";
    public static final String EXTRA_TYPE = "douyin.type";
    public static final String EXTRA_AUTH_CODE = "douyin.auth_code";
    public static final String EXTRA_ERROR_CODE = "douyin.error_code";
    public static final String EXTRA_ERROR_MSG = "douyin.error_msg";

    private final Activity activity;
    private final DouYinOpenConfig config;

    public DouYinOpenApi(Activity activity, DouYinOpenConfig config) {
        this.activity = activity;
        this.config = config;
    }

    /** False when the Douyin app is not installed or will not start. */
    public boolean authorize(Authorization.Request req) {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            Intent i = new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PACKAGE)
                    .putExtra(EXTRA_CLIENT_KEY, config == null ? "" : config.clientKey)
                    .putExtra(EXTRA_SCOPE, req.scope)
                    .putExtra(EXTRA_STATE, req.state)
                    .putExtra(EXTRA_CALLER_PACKAGE, activity.getPackageName())
                    .putExtra(EXTRA_CALLER_ENTRY, req.callerLocalEntry);
            activity.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Hands the callback's response to onResp, or calls onErrorIntent when it has none. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle b = intent == null ? null : intent.getExtras();
        if (b == null || b.getInt(EXTRA_TYPE, 0) != Authorization.TYPE) {
            handler.onErrorIntent(intent);
            return false;
        }
        Authorization.Response resp = new Authorization.Response();
        resp.authCode = b.getString(EXTRA_AUTH_CODE);
        resp.errorCode = b.getInt(EXTRA_ERROR_CODE, 0);
        resp.errorMsg = b.getString(EXTRA_ERROR_MSG);
        handler.onResp(resp);
        return true;
    }
}
