/*
 * Keeps the app's settings and pushes native events into the page. Most keys live in the "pelneza"
 * SharedPreferences, while keys starting with "rbook" are stored as one file per key under the
 * cache directory. A background thread moves any rbook values left in the preferences into those
 * files. emit turns an event into a window.__ST_emit(...) call, lets the TTS meter observe it,
 * buffers it until markPageReady and then posts it to the WebView. attach must run first, because
 * emit drops events while no WebView is set.
 */
package com.pelneza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;

/**
 * 原生→JS 事件总线。
 *
 * 网页加载期的异步事件若直接 evaluateJavascript 触发，会因网页还没装好钩子而丢失。
 * 这里做成积压—排空：网页就绪前的事件先缓存，markPageReady 时按发生顺序全部补发；
 * 就绪后再来的直接发。
 */
public class Events {

    /* 事件类型常量——原生与 JS 靠它们的字符串值对话。 */
    public static final String TYPE_TTS_START  = "tts_start";
    public static final String TYPE_TTS_DONE   = "tts_done";
    public static final String TYPE_TTS_ERROR  = "tts_error";
    public static final String TYPE_TTS_READY  = "tts_ready";
    public static final String TYPE_DOUYIN_RESULT = "douyin_result";

    private final SharedPreferences prefs;
    /** rbook* 键以文件存储，不进 SharedPreferences。 */
    private final File rbookDir;
    /**
     * Serialises rbook file reads, writes and the migration so they never overlap.
     */
    private final Object rbookLock = new Object();

    public static final String MODEL_ID = "deepseek-flash";

    /**
     * Case-sensitive prefix test; null is never an rbook key.
     */
    private static boolean isRbookKey(String k) { return k != null && k.startsWith("rbook"); }

    /**
     * Encoding with no allowed characters escapes '/' as well, so "rbook/a" becomes the single
     * file name "rbook%2Fa" inside rbookDir.
     */
    private File rbookFile(String k) { return new File(rbookDir, Uri.encode(k, "")); }

    private String rbookGet(String k, String def) {
        synchronized (rbookLock) {
            File f = rbookFile(k);
            if (!f.isFile()) return def;
            try {
                long len = f.length();
                // An empty file or one over 64 MiB reads as the default.
                if (len <= 0 || len > 64L * 1024 * 1024) return def;
                FileInputStream in = new FileInputStream(f);
                try {
                    // The initial buffer is capped at 32 MiB and grows past that for larger files.
                    ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.min(len, 32 * 1024 * 1024));
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    return bo.toString("UTF-8");
                } finally { in.close(); }
            } catch (Exception e) { return def; }
        }
    }

    private boolean rbookSet(String k, String v) {
        synchronized (rbookLock) {
            try {
                File f = rbookFile(k);
                // A null or empty value deletes the file, retrying the delete once. It reports
                // true either way.
                if (v == null || v.length() == 0) { if (f.exists() && !f.delete()) f.delete(); return true; }
                // Writing to a .tmp file and then renaming means a reader never sees a
                // half-written value.
                File tmp = new File(rbookDir, f.getName() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try { out.write(v.getBytes("UTF-8")); out.flush(); } finally { out.close(); }
                // If the rename fails, the old file is deleted and the rename is tried once more,
                // and that second result is returned.
                if (!tmp.renameTo(f)) { f.delete(); return tmp.renameTo(f); }
                return true;
            } catch (Exception e) { return false; }
        }
    }

    /** 一次性迁移：SharedPreferences 中残留的 rbook* 值迁入文件存储后删除。 */
    private void migrateRbookFromPrefs() {
        new Thread(new Runnable() { public void run() {
            synchronized (rbookLock) {
                try {
                    // Iterates over a snapshot map from getAll, so removals through the editor do
                    // not disturb the loop.
                    Iterator<? extends Map.Entry<String, ?>> it = prefs.getAll().entrySet().iterator();
                    SharedPreferences.Editor ed = null;
                    while (it.hasNext()) {
                        Map.Entry<String, ?> en = it.next();
                        String k = en.getKey();
                        if (!isRbookKey(k)) continue;
                        Object v = en.getValue();
                        // A value whose file could not be written stays in the prefs.
                        if (v instanceof String && ((String) v).length() > 0 && !rbookFile(k).exists() && !rbookSet(k, (String) v)) continue;
                        // Values that are not strings, empty values, and keys whose file already
                        // exists are removed without being written. An existing file is kept over
                        // the preference value.
                        if (ed == null) ed = prefs.edit();
                        ed.remove(k);
                    }
                    // apply writes asynchronously, and the removals only exist in memory until
                    // then.
                    if (ed != null) ed.apply();
                } catch (Exception ignored) {}
            }
        }}, "st-rbook-migrate").start();
    }

    private volatile WebView web;
    /**
     * Written only while holding the pending lock, so buffering and replay cannot interleave.
     */
    private volatile boolean pageReady = false;
    private final ArrayDeque<String> pending = new ArrayDeque<>();

    /** TTS 计量：旁听每个事件的类型。 */
    private volatile TtsMeter ttsMeter;
    public void setTtsMeter(TtsMeter m) { ttsMeter = m; }

    public Events(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("pelneza", Context.MODE_PRIVATE);
        // Under the cache directory, which Android may clear when storage runs low.
        rbookDir = new File(ctx.getApplicationContext().getCacheDir(), "rbook");
        if (!rbookDir.exists()) rbookDir.mkdirs();
        // The migration holds rbookLock, so rbook reads and writes made during startup wait until
        // it finishes.
        migrateRbookFromPrefs();
    }

    /** Activity 创建好 WebView 后调用，绑定推送目标。 */
    public void attach(WebView web) {
        this.web = web;
    }

    /** 设置读取：从本机存储取值；rbook* 键从文件读取。 */
    public String pref(String key, String def) {
        if (isRbookKey(key)) return rbookGet(key, def);
        return prefs.getString(key, def);
    }

    /** 设置写入：持久化到本机存储。 */
    public void setPref(String key, String value) {
        if (isRbookKey(key)) { rbookSet(key, value); return; }
        // commit writes synchronously and blocks the calling thread until the value is stored.
        prefs.edit().putString(key, value).commit();
    }

    /** 当前 API 密钥（实时读，用户随时可改）。 */
    public String apiKey() {
        String k = prefs.getString("apiKey", "");
        return k == null ? "" : k.trim();
    }

    /** 密钥脱敏展示：首 5 字符 … 末 4 字符；不足 8 位返回 ""。 */
    public static String maskKey(String k) {
        if (k == null || k.length() < 8) return "";
        // "abcdefghijkl" becomes "abcde…ijkl". An 8-character key such as "abcdefgh" gives
        // "abcde…efgh", with the two parts overlapping.
        return k.substring(0, 5) + "…" + k.substring(k.length() - 4);
    }

    /** 当前模型，固定为 MODEL_ID。 */
    public String model() {
        return MODEL_ID;
    }

    /**
     * 向网页推事件。网页未就绪时先缓存，就绪后直接推送。
     */
    public void emit(final String type, final String a1, final String a2, final String a3) {
        TtsMeter m = ttsMeter;
        // The meter sees every event, including events dropped or buffered below.
        if (m != null) m.onTtsEvent(type);
        // With no WebView attached, the event is dropped, not buffered.
        if (web == null) return;
        // Each argument is passed through Js.q before it is placed in the call.
        final String js = "window.__ST_emit(" + Js.q(type) + ","
                + Js.q(a1) + "," + Js.q(a2) + "," + Js.q(a3) + ")";
        synchronized (pending) {
            // Checking and buffering happen under the same lock markPageReady takes, so an event
            // cannot slip between the flag being set and the replay.
            if (!pageReady) {
                Log.d("PelneZa/Events", "页面未就绪，先缓存事件: " + type);
                pending.add(js);
                return;
            }
        }
        // Posted outside the lock once the page is ready.
        push(js);
    }

    public void emit(String type, String a1) { emit(type, a1, "", ""); }

    public void emit(String type, String a1, String a2) { emit(type, a1, a2, ""); }

    public void emit(String type) { emit(type, "", "", ""); }

    /** 网页就绪，补发之前积压的事件。 */
    public void markPageReady() {
        String[] buffered;
        synchronized (pending) {
            pageReady = true;
            if (pending.isEmpty()) return;
            buffered = pending.toArray(new String[0]);
            pending.clear();
            // Replayed under the lock, so an event emitted meanwhile on another thread follows them.
            for (String js : buffered) push(js);
        }
        Log.d("PelneZa/Events", "网页就绪，按序补发 " + buffered.length + " 个事件");
    }

    private void push(final String js) {
        final WebView w = web;
        if (w == null) return;
        // evaluateJavascript must run on the WebView's thread. Posted runnables run in posting
        // order, which keeps events in sequence.
        w.post(new Runnable() {
            @Override public void run() {
                // Errors are swallowed and no result callback is used.
                try { w.evaluateJavascript(js, null); } catch (Throwable ignored) {}
            }
        });
    }
}
