/*
 * Payment and login flows through the Bridge. pay carries the order id into pay_result, a blank
 * order fails at once, and package presence flips once a package is installed. The login call
 * opens an authorization intent only when the target package is installed. Callbacks through
 * DouYinEntryActivity become douyin_result events, including one that arrives before any bridge
 * exists and is delivered after relaunch. One test calls SDK helpers directly under a changing
 * active network.
 */
package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alipay.sdk.m.x.c;
import com.alipay.sdk.m.x.h;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.pelneza.app.douyinapi.DouYinEntryActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class PayLoginTest extends AppTest {

    @Test public void payRunsThroughAlipaySdkAndCarriesOrderId() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        bridge.warmAlipay();
        bridge.pay("app_id=2021000000000000&biz_content=%7B%7D&sign=abc", "order-1");
        JSONArray r = await("pay_result");
        // The result code sits in slot 1 and the order id is echoed in slot 3.
        assertEquals("4000", r.optString(1));
        assertEquals("order-1", r.optString(3));
    }

    @Test public void emptyOrderFailsAtOnceAndAlipayPresenceIsSeen() {
        // A blank order string fails without the SDK and yields the exact event array below.
        bridge.pay(" ", "order-2");
        assertEquals("[\"pay_result\",\"4000\",\"订单信息为空\",\"order-2\"]", await("pay_result").toString());
        assertFalse(bridge.hasAlipay());
        install("com.eg.android.AlipayGphone");
        assertTrue(bridge.hasAlipay());
    }

    @Test public void douyinLoginOpensDouyinOnlyWhenInstalled() {
        // hasDouyinLogin is true even before the app is installed; the login attempt then reports
        // -101 in slot 2.
        assertTrue(bridge.hasDouyinLogin());
        bridge.douyinLogin();
        assertEquals("-101", await("douyin_result").optString(2));
        install(DouYinOpenApi.DOUYIN_PACKAGE);
        bridge.douyinLogin();
        // Once the package is installed, the started intent targets it and carries the user_info
        // scope and the entry activity's class name.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(DouYinOpenApi.DOUYIN_PACKAGE, auth.getPackage());
        assertEquals("user_info", auth.getStringExtra(DouYinOpenApi.EXTRA_SCOPE));
        assertEquals(DouYinEntryActivity.class.getName(), auth.getStringExtra(DouYinOpenApi.EXTRA_CALLER_ENTRY));
    }

    @Test public void douyinCallbackBecomesDouyinResult() {
        // On success the code goes in slot 1 with empty error fields; -2 gets a fixed cancel
        // message; other codes pass their message through.
        assertEquals("[\"douyin_result\",\"code-1\",\"\",\"\"]", callback(0, "code-1", null).toString());
        assertEquals("[\"douyin_result\",\"\",\"-2\",\"已取消抖音授权\"]", callback(-2, null, null).toString());
        assertEquals("[\"douyin_result\",\"\",\"10006\",\"scope denied\"]", callback(10006, null, "scope denied").toString());
        // An intent with no extras reports -3, and the entry activity finishes and starts
        // MainActivity.
        DouYinEntryActivity entry = Robolectric.buildActivity(DouYinEntryActivity.class, new Intent()).setup().get();
        assertEquals("-3", await("douyin_result").optString(2));
        assertTrue(entry.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void douyinResultBeforeBridgeIsHeldUntilItExists() {
        // Clearing sInstance leaves no bridge to deliver to, so the early result must be held
        // until relaunch creates one.
        ReflectionHelpers.setStaticField(DouyinBridge.class, "sInstance", null);
        Robolectric.buildActivity(DouYinEntryActivity.class, callbackIntent(0, "early", null)).setup();
        relaunch();
        assertEquals("early", await("douyin_result").optString(1));
    }

    @Test public void alipayNetworkKindFollowsActiveNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is first a connected Wi-Fi entry and then cleared, and an expected
        // value is checked after each.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(h.WIFI, c.d(ctx));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(h.NONE, c.d(ctx));
        assertEquals("000000000000000|000000000000000", c.b(ctx).a());
    }

    /**
     * Builds the entry activity from a callback intent, expects it to finish at once, and returns
     * the next douyin_result.
     */
    private JSONArray callback(int error, String code, String msg) {
        ActivityController<DouYinEntryActivity> entry =
                Robolectric.buildActivity(DouYinEntryActivity.class, callbackIntent(error, code, msg)).setup();
        assertTrue(entry.get().isFinishing());
        return await("douyin_result");
    }

    private static Intent callbackIntent(int error, String code, String msg) {
        // A null code or message is stored as a null extra.
        return new Intent().putExtra(DouYinOpenApi.EXTRA_TYPE, 2).putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, error)
                .putExtra(DouYinOpenApi.EXTRA_AUTH_CODE, code).putExtra(DouYinOpenApi.EXTRA_ERROR_MSG, msg);
    }

    static void install(String pkg) {
        // A bare PackageInfo with only a package name is enough for getPackageInfo-based presence
        // checks.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }
}
