/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.aweme.common.model;

/** A response the Douyin app hands back; errorCode 0 is success, -2 is cancel. */
public abstract class BaseResp {
    public static final int OK = 0;
    public static final int CANCEL = -2;

    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() { return errorCode == OK; }

    public boolean isCancel() { return errorCode == CANCEL; }
}
