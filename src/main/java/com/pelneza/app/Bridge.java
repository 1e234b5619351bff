/*
 * Exposes native features to the page's JavaScript, with each method handing off to one
 * collaborator. Settings and the event channel go to Events, chat requests to DeepSeekClient, and
 * speech input to SpeechInput. Speech output goes to TtsRouter, payment to AlipayBridge and Douyin
 * login to a DouyinBridge this class builds itself. WebView calls these methods on its own
 * background thread, not the UI thread. Results that arrive later, such as the Douyin login
 * result, reach the page as events through Events rather than as return values.
 */
package com.pelneza.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

/**
 * JS 桥：网页通过它调用原生的设置、对话、语音、朗读、支付与登录等能力。
 */
public class Bridge {

    private final MainActivity activity;
    private final Events events;
    private final DeepSeekClient client;
    private final SpeechInput speech;
    private final TtsRouter tts;
    private final AlipayBridge alipay;
    /**
     * May be null; every use below checks it before calling.
     */
    private final TtsMeter ttsMeter;
    /**
     * Built here rather than passed in, and building it makes it the static receiver of login
     * results.
     */
    private final DouyinBridge douyin;

    public Bridge(MainActivity activity, Events events, DeepSeekClient client,
                  SpeechInput speech, TtsRouter tts, AlipayBridge alipay, TtsMeter ttsMeter) {
        this.activity = activity;
        this.events = events;
        this.client = client;
        this.speech = speech;
        this.tts = tts;
        this.alipay = alipay;
        this.ttsMeter = ttsMeter;
        // Constructing DouyinBridge replays any login result stored before it existed, through
        // events.emit. Events drops events while no WebView is attached, so attach the WebView to
        // Events before creating this Bridge.
        this.douyin = new DouyinBridge(activity, events);
    }

    /** 网页脚本已就绪，补发之前积压的事件。 */
    @JavascriptInterface
    public void pageReady() {
        // Sets Events' ready flag and replays every event buffered until now, in the order it was
        // emitted.
        events.markPageReady();
    }

    @JavascriptInterface
    public String getApiKey() {
        // Read from preferences on every call and trimmed, so a key saved a moment ago takes
        // effect at once.
        return events.apiKey();
    }

    @JavascriptInterface
    public String getModel() {
        return events.model();
    }

    /** 保存模型设置（去除首尾空白）。 */
    @JavascriptInterface
    public void setModel(String model) {
        // Null becomes an empty string, and surrounding blanks are removed, so "  m  " is stored
        // as "m" under the key "model".
        events.setPref("model", model == null ? "" : model.trim());
    }

    @JavascriptInterface
    public String getPref(String key, String def) {
        // Keys starting with "rbook" are read from files, not from SharedPreferences.
        return events.pref(key, def);
    }

    @JavascriptInterface
    public void setPref(String key, String value) {
        // Null is stored as an empty string. For an rbook key, an empty value deletes that key's
        // file.
        events.setPref(key, value == null ? "" : value);
    }

    /** 读取本机剪贴板文本。 */
    @JavascriptInterface
    public String getClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the first clip item is read. A missing clip or a clip with no text returns "".
            if (cm != null && cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() >= 1) {
                CharSequence c = cm.getPrimaryClip().getItemAt(0).getText();
                return c == null ? "" : c.toString();
            }
        } catch (Exception ignored) {}
        // Also reached when any exception is thrown while reading, so the page always gets a
        // string.
        return "";
    }

    @JavascriptInterface
    public void chat(String body, String requestId) {
        // The page chooses requestId, and it is the same id the page later passes to abort.
        client.chatStream(requestId, body);
    }

    /** 非流式调用。 */
    @JavascriptInterface
    public void chatOnce(String body, String requestId) {
        client.chatOnce(requestId, body);
    }

    /** 设置页「测试连接」。 */
    @JavascriptInterface
    public void testConnection(String requestId, String apiKeyOverride, String modelOverride) {
        // The two override values are passed through unchanged alongside the request id.
        client.testConnection(requestId, apiKeyOverride, modelOverride);
    }

    @JavascriptInterface
    public void abort(String requestId) {
        client.abort(requestId);
    }

    /** 空实现，保留供网页调用。 */
    @JavascriptInterface
    public void sttPrepareDoubao() {}

    @JavascriptInterface
    public boolean sttAvailable() {
        return speech.isAvailable();
    }

    /** 网页调用：开始语音识别。 */
    @JavascriptInterface
    public void startListening(String locale) {
        speech.start(locale);
    }

    @JavascriptInterface
    public void stopListening() {
        speech.stop();
    }

    @JavascriptInterface
    public void sttSetEngine(String engine) {
        speech.setEngine(engine);
    }

    @JavascriptInterface
    public void sttSetDoubaoToken(String token) {
        speech.setDoubaoToken(token);
        // The same token also goes to the TTS meter when one was supplied.
        if (ttsMeter != null) ttsMeter.setToken(token);
    }

    /** WebView 切换页面时通知 TTS 计量。 */
    @JavascriptInterface
    public void pageChange(String url) {
        // Only tells the meter that the page changed, and does nothing when there is no meter.
        if (ttsMeter != null) ttsMeter.onPageChange();
    }

    @JavascriptInterface
    public void sttSetDebug(boolean on) {
        speech.setDoubaoDebug(on);
    }

    @JavascriptInterface
    public boolean sttDoubaoReady() {
        return speech.isDoubaoReady();
    }

    @JavascriptInterface
    public void sttPlayLast() {
        speech.playLast();
    }

    @JavascriptInterface
    public void sttStopPlay() {
        speech.stopPlayLast();
    }

    /** TTS 是否就绪。 */
    @JavascriptInterface
    public boolean ttsReady() {
        return tts.isReady();
    }

    /** 当前朗读引擎的描述。 */
    @JavascriptInterface
    public String ttsEngine() {
        return tts.describe();
    }

    /** 是否正在使用离线朗读。 */
    @JavascriptInterface
    public boolean ttsOffline() {
        return tts.usingOffline();
    }

    /** 设置朗读引擎。 */
    @JavascriptInterface
    public void setTtsEngine(String eng) {
        tts.setEngine(eng);
    }

    @JavascriptInterface
    public void speak(String text) {
        tts.speak(text);
    }

    @JavascriptInterface
    public void stopSpeaking() {
        tts.stop();
    }

    @JavascriptInterface
    public void setSpeechRate(double rate) {
        // JavaScript numbers arrive as double and are narrowed to float here.
        tts.setRate((float) rate);
    }

    @JavascriptInterface
    public String ttsVoices() {
        return tts.voicesJson();
    }

    @JavascriptInterface
    public String ttsVoice() {
        return tts.currentVoiceName();
    }

    @JavascriptInterface
    public void setTtsVoice(String name) {
        tts.setVoiceName(name);
    }

    @JavascriptInterface
    public void setTtsPitch(double pitch) {
        tts.setPitch((float) pitch);
    }

    /** 振动指定毫秒数。 */
    @JavascriptInterface
    public void vibrate(int ms) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // API 26 and later use a one-shot VibrationEffect, and older versions use
            // vibrate(long). createOneShot rejects a duration of 0 or less, and the catch below
            // absorbs that so the page sees no error.
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(ms);
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void toast(String msg) {
        activity.toast(msg);
    }

    /** 请求麦克风权限。 */
    @JavascriptInterface
    public void requestMic() {
        activity.requestMicIfNeeded();
    }

    /** 设备信息：厂商、机型与系统版本。 */
    @JavascriptInterface
    public String deviceInfo() {
        // Produces the text "MANUFACTURER MODEL / Android RELEASE (API n)", with n the integer SDK
        // level.
        return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** 调起支付宝支付。 */
    @JavascriptInterface
    public void pay(String orderInfo, String orderId) {
        // AlipayBridge.pay takes orderId first, so the two arguments swap positions here.
        alipay.pay(orderId, orderInfo);
    }

    /** 设备是否装了支付宝。 */
    @JavascriptInterface
    public boolean hasAlipay() {
        return alipay.hasAlipay();
    }

    /** 预热支付 SDK。 */
    @JavascriptInterface
    public void warmAlipay() {
        alipay.warmUp();
    }

    /** 开发自测密钥。 */
    @JavascriptInterface
    public String mockKey() {
        // Returns the compile-time constant from BuildConfig.
        return BuildConfig.ST_MOCK_KEY;
    }

    /** 退出应用。 */
    @JavascriptInterface
    public void exitApp() {
        activity.finishApp();
    }

    /** 发送邮件。 */
    @JavascriptInterface
    public void sendMail(String to, String subject, String body) {
        activity.sendMail(to, subject, body);
    }

    /** 下载新版本 APK。 */
    @JavascriptInterface
    public void downloadApk(String url) {
        // Null becomes "" before reaching the activity.
        activity.downloadApk(url == null ? "" : url);
    }

    /** 分享图片。 */
    @JavascriptInterface
    public void shareImage(String dataUrl) {
        // Null becomes "" before reaching the activity.
        activity.shareImage(dataUrl == null ? "" : dataUrl);
    }

    /** 是否安装了微信。 */
    @JavascriptInterface
    public boolean hasWechat() {
        return activity.hasWechat();
    }

    /** 是否已配置抖音登录。 */
    @JavascriptInterface
    public boolean hasDouyinLogin() { return douyin.available(); }

    /** 调起抖音授权，结果经 douyin_result 事件返回。 */
    @JavascriptInterface
    public void douyinLogin() { douyin.login(); }
}
