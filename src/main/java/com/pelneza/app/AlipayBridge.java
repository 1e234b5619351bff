package com.pelneza.app;

import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * JS <-> Alipay bridge. The payment call runs on a worker thread and the
 * result is posted back as a `pay_result` event carrying the matching
 * {@code orderId}.
 *
 * The `orderStr` argument that JS hands over is the signed orderInfo
 * string; no key or signing happens here.
 */
public class AlipayBridge {

  private static final String ALIPAY_PKG = "com.eg.android.AlipayGphone";

  private final MainActivity activity;
  private final Events events;

  public AlipayBridge(MainActivity activity, Events events) {
    this.activity = activity;
    this.events = events;
  }

  /**
   * Kick off a payment. This method hands the signed `orderStr` off to
   * PayTask.payV2 on a background thread and emits a `pay_result` event
   * with the same orderId once the SDK returns.
   */
  @JavascriptInterface
  public void pay(final String orderId, final String orderStr) {
    if (orderStr == null || orderStr.trim().isEmpty()) {
      events.emit("pay_result", "4000", "订单信息为空", nullSafe(orderId));
      return;
    }

    new Thread(new Runnable() {
      @Override public void run() {
        try {
          PayTask task = new PayTask(activity);
          Map<String, String> result = task.payV2(orderStr, /* showLoading */ true);

          String resultStatus = (result == null ? "4000" : result.get("resultStatus"));
          String memo = (result == null ? "" : result.get("memo"));

          events.emit("pay_result",
              nullSafe(resultStatus),
              nullSafe(memo),
              nullSafe(orderId));
        } catch (Throwable t) {
          events.emit("pay_result", "4000", String.valueOf(t.getMessage()), nullSafe(orderId));
        }
      }
    }, "alipay-pay").start();
  }

  @JavascriptInterface
  public boolean hasAlipay() {
    try {
      activity.getPackageManager().getPackageInfo(ALIPAY_PKG, 0);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Loads the PayTask class ahead of the first payment.
   */
  @JavascriptInterface
  public void warmUp() {
    try {
      Class.forName("com.alipay.sdk.app.PayTask");
    } catch (Throwable ignored) { /* SDK not on classpath */ }
  }

  private static String nullSafe(String s) {
    return s == null ? "" : s;
  }
}
