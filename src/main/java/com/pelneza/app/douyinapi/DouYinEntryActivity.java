/*
 * Receives the Douyin authorization callback intent and hands it to the SDK, which answers through
 * `onResp` or `onErrorIntent`. Each outcome goes to `DouyinBridge` as either an auth code or an
 * error code with a message. Afterwards the activity brings `MainActivity` to the front and
 * finishes. The same path runs when a new intent reaches an instance that already exists.
 */
package com.pelneza.app.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.pelneza.app.BuildConfig;
import com.pelneza.app.DouyinBridge;
import com.pelneza.app.MainActivity;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {
    private DouYinOpenApi api;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The client key is trimmed, and the SDK is initialised before `create` and
            // `handleIntent` use it.
            DouYinOpenConfig config = new DouYinOpenConfig(BuildConfig.DOUYIN_CLIENT_KEY.trim());
            DouYinOpenApiFactory.init(config);
            api = DouYinOpenApiFactory.create(this);
            api.handleIntent(getIntent(), this);
        } catch (Throwable t) {
            DouyinBridge.deliverError("-103", "抖音回调解析失败：" + t.getMessage());
            finishWithResult();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` makes later `getIntent()` calls return the newest intent.
        setIntent(intent);
        // `api` is still null if setup in `onCreate` failed, so the new intent is ignored.
        if (api != null) api.handleIntent(intent, this);
    }

    @Override public void onReq(BaseReq req) {}

    @Override public void onResp(BaseResp resp) {
        // Responses of any other type deliver nothing but still finish the activity.
        if (resp != null && resp.getType() == 2) {
            Authorization.Response authResp = (Authorization.Response) resp;
            // Success also needs a non-blank code; a success with a blank code falls through to
            // the error branch with `errorCode`.
            if (authResp.isSuccess() && authResp.authCode != null && !authResp.authCode.trim().isEmpty()) {
                DouyinBridge.deliverCode(authResp.authCode);
            } else if (authResp.isCancel()) {
                DouyinBridge.deliverError("-2", "已取消抖音授权");
            } else {
                DouyinBridge.deliverError(String.valueOf(authResp.errorCode), authResp.errorMsg == null ? "抖音授权失败" : authResp.errorMsg);
            }
        }
        finishWithResult();
    }

    @Override public void onErrorIntent(Intent intent) {
        DouyinBridge.deliverError("-3", "抖音授权回调数据异常");
        finishWithResult();
    }

    private void finishWithResult() {
        try {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // These flags reuse the existing `MainActivity` instance and clear any activities
            // above it, instead of stacking a new copy.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
        } catch (Throwable ignore) {}
        finish();
    }
}
