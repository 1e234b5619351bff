/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.aweme.common.handler;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public interface IApiEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);

    /** The callback intent carried no response. */
    void onErrorIntent(Intent intent);
}
