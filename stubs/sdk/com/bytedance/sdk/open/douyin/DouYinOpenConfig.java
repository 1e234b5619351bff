/*
 * Stand-in for the Douyin open SDK (a sign-in service no registry serves): only the members the
 * app calls, written from its callers.
 */
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
    public final String clientKey;

    public DouYinOpenConfig(String clientKey) { this.clientKey = clientKey; }
}
