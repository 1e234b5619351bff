/*
 * Sums how long speech output runs, from a tts_start to the next tts_done or tts_error. On each
 * page change it posts that total, rounded up to whole seconds, to a usage endpoint with the login
 * token as a Bearer credential, then restarts the count. onTtsEvent and the snapshot in
 * onPageChange share startedAt and totalMs under the instance lock. The HTTP posts run on one
 * worker thread, so reports go out one at a time in call order.
 */
package com.pelneza.app;

import android.os.SystemClock;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TTS 计量：旁听每个事件，累计 tts_start 到 tts_done / tts_error 的朗读时长；
 * 网页切换页面时，凭登录 token 把累计秒数上报给语音后端，再从零计起。
 */
public class TtsMeter {

    private static final String TAG = "PelneZa/TtsMeter";
    /** 计量上报地址，与 asr 同一后端。 */
    private static final String METER_ENDPOINT =
            System.getProperty("pelneza.meter.endpoint", "https://asr-service.example/tts-usage");
    private static final int TIMEOUT_MS = 10000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile String token = "";
    /** 当前朗读的开始时刻，-1 = 没在读。 */
    private long startedAt = -1;
    private long totalMs;

    public void setToken(String token) { this.token = token == null ? "" : token.trim(); }

    public synchronized void onTtsEvent(String type) {
        long now = SystemClock.elapsedRealtime();
        if (Events.TYPE_TTS_START.equals(type)) {
            // A second start while one is already open keeps the first start time, so overlapping
            // utterances are counted once.
            if (startedAt < 0) startedAt = now;
        } else if (Events.TYPE_TTS_DONE.equals(type) || Events.TYPE_TTS_ERROR.equals(type)) {
            if (startedAt >= 0) totalMs += now - startedAt;
            startedAt = -1;
        }
    }

    /** 上报累计秒数（不足一秒按一秒）；没有时长或没有 token 不发。 */
    public void onPageChange() {
        long ms;
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            // Speech still in progress is counted up to now, and its start is moved to now so the
            // next report does not count it again.
            ms = totalMs + (startedAt >= 0 ? now - startedAt : 0);
            totalMs = 0;
            if (startedAt >= 0) startedAt = now;
        }
        final String tok = token;
        // The counters are already reset here, so time taken without a token or with zero duration
        // is dropped, not carried over.
        if (ms <= 0 || tok.isEmpty()) return;
        // Rounds up: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2.
        final long seconds = (ms + 999) / 1000;
        worker.execute(new Runnable() { @Override public void run() { report(tok, seconds); } });
    }

    private void report(String tok, long seconds) {
        HttpURLConnection conn = null;
        try {
            // Each report carries a fresh random consumeId in a hand-built JSON body.
            byte[] body = ("{\"seconds\":" + seconds + ",\"consumeId\":\"" + UUID.randomUUID() + "\"}")
                    .getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(METER_ENDPOINT).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + tok);
            conn.setDoOutput(true);
            // The body length is known, so the request is sent with a fixed Content-Length.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            // getResponseCode completes the exchange. The status is only logged; failures are not
            // retried.
            Log.i(TAG, "上报朗读 " + seconds + "s → HTTP " + conn.getResponseCode());
        } catch (Throwable t) {
            Log.w(TAG, "朗读计量上报失败：" + t);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
