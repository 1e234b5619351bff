/*
 * Starts Douyin authorization through the open SDK and reports the outcome to the page as
 * douyin_result events whose arguments are code, error code and message. Results come back through
 * the static deliverCode and deliverError methods, so code that holds no instance can hand them
 * over. If no instance exists yet, the result is kept in static fields, and the next constructor
 * registers itself and replays it.
 */
package com.pelneza.app;

import android.webkit.JavascriptInterface;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * 抖音登录桥接。授权结果经静态方法交接：实例尚未创建时先暂存，
 * 实例创建后补发。
 */
public class DouyinBridge {
    private final MainActivity activity; private final Events events;

    /**
     * Given to the SDK as callerLocalEntry, naming the activity the authorization flow returns to.
     */
    static final String ENTRY = "com.pelneza.app.douyinapi.DouYinEntryActivity";
    static final String EVT = Events.TYPE_DOUYIN_RESULT;

    /**
     * The most recently constructed instance, which receives every later delivery.
     */
    private static DouyinBridge sInstance;
    /**
     * One slot only: a second result delivered before any instance exists overwrites the first.
     */
    private static String sPendingCode, sPendingErr, sPendingMsg;

    public DouyinBridge(MainActivity activity, Events events) {
        this.activity = activity; this.events = events;
        // Registered before flushing, so deliveries from this point go straight to emit.
        sInstance = this;
        flushPending();
    }

    @JavascriptInterface public boolean available() {
        // A client key that is blank or only whitespace counts as not configured.
        return !BuildConfig.DOUYIN_CLIENT_KEY.trim().isEmpty();
    }

    @JavascriptInterface public void login() {
        if (!available()) {
            // Local error codes -100, -101 and -102 tell apart missing configuration, a refused
            // launch and a thrown exception. The code argument is always empty in these cases.
            events.emit(EVT, "", "-100", "当前安装包未配置抖音登录（缺 client key）");
            return;
        }
        // The SDK is initialised and launched on the UI thread because this method is reached from
        // the WebView's background thread.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                // Initialises the SDK only once per process and reuses its config afterwards.
                if (DouYinOpenApiFactory.getConfig() == null) {
                    DouYinOpenApiFactory.init(new DouYinOpenConfig(BuildConfig.DOUYIN_CLIENT_KEY.trim()));
                }
                DouYinOpenApi api = DouYinOpenApiFactory.create(activity);
                Authorization.Request req = new Authorization.Request();
                req.scope = "user_info";
                // The state is the current time in milliseconds.
                req.state = String.valueOf(System.currentTimeMillis());
                req.callerLocalEntry = ENTRY;
                if (!api.authorize(req)) events.emit(EVT, "", "-101", "无法调起抖音授权，请稍后重试");
            } catch (Throwable t) {
                events.emit(EVT, "", "-102", "抖音授权启动失败：" + t.getMessage());
            }
        }});
    }

    public static void deliverCode(String code) { deliver(code, "", ""); }

    public static void deliverError(String errorCode, String errMsg) {
        deliver("", errorCode == null ? "" : errorCode, errMsg == null ? "" : errMsg);
    }

    private static synchronized void deliver(String code, String err, String msg) {
        if (sInstance == null) { sPendingCode = code; sPendingErr = err; sPendingMsg = msg; return; }
        sInstance.emit(code, err, msg);
    }

    private synchronized void flushPending() {
        String c = sPendingCode;
        // Null fields mean nothing is stored. An empty-string code still counts as stored and is
        // replayed.
        if (c == null && sPendingErr == null) return;
        String e = sPendingErr, m = sPendingMsg;
        sPendingCode = null; sPendingErr = null; sPendingMsg = null;
        emit(c == null ? "" : c, e == null ? "" : e, m == null ? "" : m);
    }

    private void emit(String code, String err, String msg) {
        events.emit(EVT, code, err, msg);
    }
}
