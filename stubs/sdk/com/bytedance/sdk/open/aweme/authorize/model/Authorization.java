/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public final class Authorization {
    public static final int TYPE = 2;

    private Authorization() {}

    public static class Request extends BaseReq {
        public String scope;
        /** Class name of the app's activity that receives the callback. */
        public String callerLocalEntry;
    }

    public static class Response extends BaseResp {
        public String authCode;

        @Override public int getType() { return TYPE; }
    }
}
