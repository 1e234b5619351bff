/*
 * Hosts one full-screen WebView and, in onCreate, builds the native parts: Events, the chat
 * client, speech input, the two speech engines behind TtsRouter, the payment bridge and the usage
 * meter. All of them reach the page through a single Bridge object registered as "Bridge", and
 * pages load through AssetHost. The public helpers that touch the UI post their work with
 * runOnUiThread, so they can be called from any thread. onDestroy aborts chat requests, releases
 * speech input and shuts down speech output before the activity is torn down.
 */
package com.pelneza.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;

/**
 * 唯一的界面：全屏 WebView 载入内置 H5 页，JS 桥 {@code Bridge} 接到原生各部件。
 */
public class MainActivity extends Activity {

    private static final String TAG = "PelneZa/Main";
    private static final int REQ_MIC = 1;
    private static final String WECHAT_PKG = "com.tencent.mm";

    private WebView webView;
    private DeepSeekClient client;
    private SpeechInput speech;
    private TtsRouter tts;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        setContentView(webView);

        // Events is attached to the WebView before the other parts are built, so each of them gets
        // an Events that can already reach the page.
        Events events = new Events(this);
        events.attach(webView);
        client = new DeepSeekClient(events);
        // This callback reads the field speech when it runs, not now; the field is only assigned
        // on the next statement.
        DoubaoStt doubao = new DoubaoStt(this, events, new DoubaoStt.Callback() {
            @Override public void onDoubaoUnavailable() { speech.markDoubaoUnavailable(); }
        });
        speech = new SpeechInput(events, this, doubao);
        // 引擎就绪（或离线语音加载失败）时在主线程播报一次当前朗读引擎。
        Runnable announce = new Runnable() {
            @Override public void run() {
                runOnUiThread(new Runnable() { @Override public void run() { tts.announce(); } });
            }
        };
        // Both engines share the one announce runnable, so it can run once for each engine that
        // finishes. NeuralTts calls it from its worker thread, which is why announce hops to the
        // UI thread before touching tts.
        NeuralTts neural = new NeuralTts(this, events, announce);
        TtsOutput system = new TtsOutput(this, events, announce);
        tts = new TtsRouter(events, neural, system);
        AlipayBridge alipay = new AlipayBridge(this, events);
        // The same meter instance is given to Events and to Bridge.
        TtsMeter meter = new TtsMeter();
        events.setTtsMeter(meter);

        webView.addJavascriptInterface(
                new Bridge(this, events, client, speech, tts, alipay, meter), "Bridge");
        // The client is set before loadUrl so the start page itself is served through AssetHost.
        webView.setWebViewClient(new AssetHost(this));
        webView.loadUrl(AssetHost.START_URL);
    }

    @Override protected void onDestroy() {
        client.abortAll();
        speech.destroy();
        tts.shutdown();
        super.onDestroy();
    }

    public void toast(final String msg) {
        runOnUiThread(new Runnable() { @Override public void run() {
            // A null message shows an empty toast instead of failing on the UI thread.
            Toast.makeText(MainActivity.this, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
        }});
    }

    /** 未授予麦克风权限时才弹系统授权框。 */
    public void requestMicIfNeeded() {
        // Returns at once once the permission is granted, so repeated calls never re-prompt.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
        runOnUiThread(new Runnable() { @Override public void run() {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }});
    }

    public void finishApp() {
        runOnUiThread(new Runnable() { @Override public void run() { finish(); } });
    }

    /** 用邮件应用写一封信；没有邮件应用时提示。 */
    public void sendMail(String to, String subject, String body) {
        // The recipient is percent-encoded except for '@', so an address keeps its '@' while a
        // space becomes %20. A null recipient yields a bare "mailto:".
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : Uri.encode(to, "@"))));
        i.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        i.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        try {
            startActivity(i);
        } catch (Throwable t) {
            toast("没有可用的邮件应用");
        }
    }

    /** 交给系统下载管理器下载新版本 APK。 */
    public void downloadApk(String url) {
        // An empty URL enqueues nothing.
        if (url.isEmpty()) return;
        try {
            Uri uri = Uri.parse(url);
            // The file name is the URL's last path segment, so ".../app-1.68.apk" saves as
            // app-1.68.apk. With no segment it saves as update.apk.
            String name = uri.getLastPathSegment();
            DownloadManager.Request req = new DownloadManager.Request(uri);
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes into the app's own external Downloads folder.
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                    name == null || name.isEmpty() ? "update.apk" : name);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
            toast("开始下载新版本");
        } catch (Throwable t) {
            Log.w(TAG, "下载失败：" + t);
            toast("下载失败");
        }
    }

    /** 把 data:image/...;base64, 图片存进相册再调起系统分享。 */
    public void shareImage(String dataUrl) {
        try {
            // head is the text before the first comma. For "data:image/png;base64,..." it is
            // "data:image/png;base64"; dropping the first 5 characters ("data:") and the last 7
            // (";base64") leaves the mime "image/png". Any other head, such as "data:text/plain",
            // throws into the catch, which toasts.
            int comma = dataUrl.indexOf(',');
            String head = comma < 0 ? "" : dataUrl.substring(0, comma);
            if (!head.startsWith("data:image/") || !head.endsWith(";base64")) throw new IllegalArgumentException(head);
            String mime = head.substring(5, head.length() - 7);
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            // An empty payload is rejected before anything is written to the media store.
            if (bytes.length == 0) throw new IllegalArgumentException("empty image");
            ContentValues cv = new ContentValues();
            // The display name carries the current time in milliseconds.
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "pelneza_" + System.currentTimeMillis());
            cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
            // Inserting a row into the shared image collection returns the content URI that the
            // bytes are written to next.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(bytes); }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "分享图片"));
        } catch (Throwable t) {
            Log.w(TAG, "分享图片失败：" + t);
            toast("图片分享失败");
        }
    }

    public boolean hasWechat() {
        try {
            // getPackageInfo throws when the package is absent; any throwable maps to false.
            getPackageManager().getPackageInfo(WECHAT_PKG, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
