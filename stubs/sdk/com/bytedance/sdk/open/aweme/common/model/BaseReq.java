/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.aweme.common.model;

/** A request the app sends to the Douyin app. */
public abstract class BaseReq {
    public String state;
}
