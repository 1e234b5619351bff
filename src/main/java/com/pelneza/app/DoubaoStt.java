/*
 * Records push-to-talk speech as 16 kHz mono 16-bit PCM, sends the whole clip to an HTTP
 * speech-recognition backend as base64 inside a JSON body, and reports the outcome through the
 * events sink. start() checks readiness and microphone permission, bumps captureSeq and queues
 * runCapture on the capture thread. runCapture reads until stop, cancel, destroy, a newer start or
 * the time cap, then queues upload on the worker thread. upload calls uploadOnce once or more and
 * acts on the Attempt it returns, ending in stt_final, stt_error or the host callback. Volatile
 * flags carry stop, cancel and destroy requests from the caller's thread into both executors.
 */
package com.pelneza.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 云端（豆包）语音识别：按住录 16kHz/单声道/16bit PCM，松手后整段 base64 上传到 asr 后端，
 * 成功发 {@code stt_final}，失败发 {@code stt_error}，必要时回调 {@link Callback#onDoubaoUnavailable}。
 *
 * <p>录音跑在 {@code capture} 单线程上，上传跑在 {@code worker} 单线程上。
 * 可重试的失败最多尝试 {@value #MAX_UPLOAD_ATTEMPTS} 次，共用同一个 consumeId。
 */
public class DoubaoStt {

    private static final String TAG = "PelneZa/STT";

    /** asr 后端地址。 */
    private static final String ASR_ENDPOINT =
            System.getProperty("pelneza.asr.endpoint", "https://asr-service.example/asr");

    /**
     * Checked after each 100 ms read, so a clip can run up to about one read past 30000 ms; clips
     * shorter than MIN_RECORD_MS are never uploaded and become an empty stt_final.
     */
    private static final long MAX_RECORD_MS = 30000;
    private static final long MIN_RECORD_MS = 300;

    /** 最多尝试次数（含首次）。 */
    private static final int MAX_UPLOAD_ATTEMPTS = 2;
    /** 两次尝试间隔（ms）。 */
    private static final long RETRY_DELAY_MS = 600;

    /**
     * Used both for AudioRecord and for the WAV header in playLast; at 16-bit mono this is 32000
     * bytes per second of audio.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * These apply to each attempt separately, so one failed attempt can block the worker for up to
     * 10 s to connect plus 26 s per read.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 26000;

    /** 调试开关：打开时经 stt_debug 事件推送录音/请求/回包诊断信息。 */
    private static volatile boolean debugOn = false;
    /**
     * Static, so it switches debug events for every instance at once; emitDebug reads it on each
     * call.
     */
    public static void setDebug(boolean on) {
        debugOn = on;
        Log.i(TAG, "豆包调试开关：" + (on ? "开" : "关"));
    }

    /** 宿主回调。 */
    public interface Callback {
        /** 豆包不可用或上行失败时通知宿主。 */
        void onDoubaoUnavailable();
    }

    /**
     * Both executors are single-threaded, so uploads run one at a time in queue order, and a new
     * recording can start while an earlier clip is still uploading.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService capture = Executors.newSingleThreadExecutor();
    private final Context ctx;
    private final Events events;
    private final Callback callback;

    /**
     * isReady() combines this with destroyed; start() refuses to record when either check fails.
     */
    private volatile boolean ready = true;
    private volatile boolean destroyed;
    private volatile boolean recording;
    /**
     * Polled by the capture loop before each read; cancelRequested additionally makes runCapture
     * drop the audio instead of uploading it.
     */
    private volatile boolean stopRequested;
    private volatile boolean cancelRequested;
    /** 本轮 reqId，stt_final/stt_error 回显用。 */
    private volatile String reqId = "";
    /** 每次 start 分配新 seq，旧轮 capture 不会把 recording 误写成 false。 */
    private volatile long captureSeq = 0;
    /** 鉴权 token，空 = 未拿到/未登录。 */
    private volatile String token = "";

    /** 上次录下的 PCM 字节；用于调试回放。null = 没有可回放的录音。 */
    private volatile byte[] lastPcm;
    /**
     * Touched only inside the synchronized playLast/stopPlayLast, which keeps a player from being
     * released twice.
     */
    private MediaPlayer player;

    /**
     * The application context is used for the permission check in start() and the cache directory
     * in playLast().
     */
    public DoubaoStt(Context ctx, Events events, Callback callback) {
        this.ctx = ctx.getApplicationContext();
        this.events = events;
        this.callback = callback;
    }

    public boolean isReady() { return ready && !destroyed; }
    public boolean isListening() { return recording; }

    public void prepare() {}

    /** 外部/宿主注入 token。 */
    public void setToken(String token) { this.token = token == null ? "" : token.trim(); }

    /** 本地是否已经有可用 token（由 setToken 设置）。 */
    public boolean hasToken() { return token != null && !token.trim().isEmpty(); }

    /**
     * 开始录音：置 recording=true，在 capture 单线程异步拿麦并发 stt_ready。
     */
    public void start(String reqId) {
        // A null request id becomes "" so every event emitted for this round carries a non-null
        // id.
        String rid = reqId == null ? "" : reqId;
        // The not-ready path also calls onDoubaoUnavailable; the permission failure below only
        // emits stt_error.
        if (!isReady()) {
            events.emit("stt_error", rid, "DOUBAO_UNCONFIGURED", "云端识别未配置");
            if (callback != null) callback.onDoubaoUnavailable();
            return;
        }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            events.emit("stt_error", rid, "NO_PERMISSION", "未授予麦克风权限");
            return;
        }
        // Incremented before the capture task is queued, so any older loop still running sees
        // mySeq != captureSeq, stops, and leaves recording alone.
        long mySeq = ++captureSeq;
        this.reqId = rid;
        stopRequested = false;
        cancelRequested = false;
        // Set here on the caller's thread so isListening() is true at once, before the capture
        // thread has opened the microphone.
        this.recording = true;
        // 录音跑在自带 capture 线程，不占 worker。
        capture.execute(new Runnable() { @Override public void run() { runCapture(mySeq, rid); } });
    }

    /**
     * Only raises a flag; the capture loop notices it after its current read returns (up to about
     * 100 ms) and then moves on to upload.
     */
    public void stop() { stopRequested = true; }

    /**
     * stopRequested is set too so the loop exits; cancelRequested then makes runCapture return
     * without uploading or emitting anything.
     */
    public void cancel() { cancelRequested = true; stopRequested = true; }

    /**
     * shutdown() does not interrupt: a running capture loop exits through the destroyed flag, and
     * upload checks destroyed before each attempt but not during an HTTP call already in flight.
     */
    public void destroy() {
        destroyed = true;
        recording = false;
        stopRequested = true;
        cancelRequested = true;
        worker.shutdown();
        capture.shutdown();
    }

    /** capture 线程循环：整段攒 PCM 到 ByteArrayOutputStream，停了/超限收尾。 */
    private void runCapture(long mySeq, String rid) {
        AudioRecord recorder = null;
        long startMs = SystemClock.uptimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // getMinBufferSize returns a negative error code on failure; 3200 bytes is 100 ms at
            // 16 kHz 16-bit mono and is also used as the floor below.
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBuf <= 0) minBuf = 3200;
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 3200));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                emitError("MIC_UNAVAILABLE", "麦克风初始化失败（16bit 单声道也拿不到）", rid);
                return;
            }
            // stt_ready is emitted only after recording has actually started, never on a failed
            // microphone init.
            recorder.startRecording();
            events.emit("stt_ready", rid);
            Log.i(TAG, "豆包录音开始（16kHz 单声道 16bit）seq=" + mySeq);

            // 1600 shorts is 3200 bytes per read, matching the floor of the AudioRecord buffer.
            final int bufSize = 1600;            // 100ms @16kHz int16
            short[] buf = new short[bufSize];
            while (true) {
                if (mySeq != captureSeq || stopRequested || cancelRequested || destroyed) break;
                // Blocks until samples arrive; a zero or negative result (an error code) is
                // skipped and the loop goes on to the next stop check.
                int n = recorder.read(buf, 0, bufSize);
                if (n > 0) {
                    byte[] bytes = toBytes(buf, n);
                    baos.write(bytes, 0, bytes.length);
                }
                if (SystemClock.uptimeMillis() - startMs > MAX_RECORD_MS) {
                    Log.w(TAG, "豆包录音到上限 " + MAX_RECORD_MS + "ms，自动收尾");
                    break;
                }
            }
        } catch (Throwable e) {
            // Any exception ends the round with CAPTURE_FAILED and no upload; the finally block
            // below still releases the recorder.
            Log.e(TAG, "豆包录音异常：" + describe(e), e);
            emitError("CAPTURE_FAILED", describe(e), rid);
            return;
        } finally {
            if (recorder != null) {
                try { recorder.stop(); } catch (Throwable ignored) { }
                try { recorder.release(); } catch (Throwable ignored) { }
            }
            // Only the newest round may clear recording, otherwise a superseded loop finishing
            // late would report a newer recording as stopped.
            if (mySeq == captureSeq) recording = false;
        }

        // 被新一轮 start 取代 → 丢弃本轮
        if (mySeq != captureSeq) {
            Log.i(TAG, "豆包录音被新一轮取代，丢弃本轮 seq=" + mySeq + " (" + (SystemClock.uptimeMillis() - startMs) + "ms)");
            return;
        }
        // A cancelled round ends silently: no stt_final and no stt_error.
        if (cancelRequested || destroyed) {
            Log.i(TAG, "豆包录音已取消，不识别");
            return;
        }
        // startMs was taken before the AudioRecord was created, so this duration includes
        // microphone setup time, not just audio.
        long durationMs = SystemClock.uptimeMillis() - startMs;
        byte[] pcm = baos.toByteArray();
        // 缓存本轮 PCM 供调试回放（过短的录音也缓存）。
        lastPcm = pcm;
        emitDebug(rid, "{\"phase\":\"rec\",\"ms\":" + durationMs
                + ",\"bytes\":" + pcm.length + "}");
        // For example a 250 ms press yields an empty stt_final rather than an error, and nothing
        // is sent to the backend.
        if (durationMs < MIN_RECORD_MS) {
            deliver("", rid);
            return;
        }
        Log.i(TAG, "豆包录音结束 " + durationMs + "ms / " + pcm.length + " 字节，开始上传后端 seq=" + mySeq);
        worker.execute(new Runnable() { @Override public void run() { upload(pcm, durationMs, rid); } });
    }

    /**
     * 编码 base64 + 组 body + Bearer 打 asr。
     *
     * <p>可重试失败（见 {@link Attempt#retryable}）延迟后再试，共用同一个 consumeId；
     * 最多 {@value #MAX_UPLOAD_ATTEMPTS} 次。
     */
    private void upload(byte[] pcm, long durationMs, String rid) {
        // Checked before the base64 encoding, so a missing token costs no work and also notifies
        // the host.
        if (token == null || token.trim().isEmpty()) {
            fallbackOrError(rid, "DOUBAO_NO_TOKEN", "未拿到登录凭证，云端识别不可用");
            return;
        }
        try {
            // Base64 grows the data by 4/3: a 10 s clip of 320000 bytes becomes a 426668-character
            // string.
            String audioB64 = Base64.encodeToString(pcm, Base64.NO_WRAP);
            // 单次识别会话 UUID，重试共用同一个。
            String consumeId = UUID.randomUUID().toString();
            // Integer division: 2900 ms is sent as 2 seconds and anything under 1000 ms as 0.
            String bodyJson = "{\"audio\":\"" + audioB64 + "\",\"seconds\":" + (durationMs / 1000)
                    + ",\"consumeId\":\"" + consumeId + "\"}";
            // 调试信息：token 只留前 10 字符 + 长度，audio 只留开头 + 总长度。
            String tokenMask = token.substring(0, Math.min(10, token.length())) + "…(共" + token.length() + "字符)";
            String audioPrev = audioB64.substring(0, Math.min(136, audioB64.length())) + "…[共" + audioB64.length() + "字符=" + pcm.length + "字节PCM]";
            emitDebug(rid, "{\"phase\":\"req\",\"body\":\""
                    + jsonEsc("POST " + ASR_ENDPOINT
                             + "\nContent-Type: application/octet-stream"
                             + "\nAuthorization: Bearer " + tokenMask
                             + "\n"
                             + "{\"audio\":\"" + audioPrev + "\",\"seconds\":" + (durationMs / 1000)
                             + ",\"consumeId\":\"" + consumeId + "\"}")
                    + "\"}");

            Attempt last = null;
            boolean exhausted = false;
            for (int attempt = 1; attempt <= MAX_UPLOAD_ATTEMPTS; attempt++) {
                // A destroyed engine stops the loop with no event at all, not even stt_error.
                if (destroyed) {
                    Log.i(TAG, "豆包上行放弃：引擎已销毁（第 " + attempt + " 趟未发出）");
                    return;
                }
                last = uploadOnce(bodyJson, attempt, rid);
                if (last.ok) {
                    if (attempt > 1) Log.i(TAG, "豆包重试成功（第 " + attempt + " 趟）");
                    deliver(last.text, rid);
                    return;
                }
                // Attempts from fatal() or quiet() stop the loop at once, skipping the retry
                // delay.
                if (!last.retryable) break; // 不可重试 → 直接结束
                // With two attempts: a retryable first failure emits stt_retry and sleeps 600 ms;
                // a retryable second failure sets exhausted.
                if (attempt < MAX_UPLOAD_ATTEMPTS) {
                    Log.w(TAG, "豆包第 " + attempt + " 趟失败 " + last.code + "：" + last.msg
                            + " —— " + RETRY_DELAY_MS + "ms 后重试（共用同一 consumeId，不会重复扣费）");
                    events.emit("stt_retry", rid, String.valueOf(attempt), last.code);
                    // Runs on the worker thread, so the next queued upload waits behind this
                    // delay.
                    sleepQuietly(RETRY_DELAY_MS);
                } else {
                    exhausted = true; // 可重试失败用完了全部尝试
                }
            }
            // Only reached when no attempt ran, which happens if MAX_UPLOAD_ATTEMPTS is below 1.
            if (last == null) { fallbackOrError(rid, "DOUBAO_FAILED", "识别失败"); return; }
            // Exhausted retries report stt_error without calling onDoubaoUnavailable, even though
            // retry() attempts carry notifyUnavailable.
            if (exhausted) {
                // 重试耗尽：只报错，不通知宿主，下次按压仍走豆包。
                Log.w(TAG, "豆包瞬时失败用尽重试 " + last.code + "：" + last.msg + "（不毒化会话，下次按压仍走豆包）");
                events.emit("stt_error", rid, last.code, last.msg);
                return;
            }
            // Reached only after a non-retryable failure: fatal() attempts also call the host,
            // quiet() ones do not.
            if (last.notifyUnavailable) {
                fallbackOrError(rid, last.code, last.msg);
            } else {
                // 不通知宿主的失败（如 NO_QUOTA / UNAUTH）：只发 stt_error。
                events.emit("stt_error", rid, last.code, last.msg);
            }
        } catch (Throwable e) {
            // Covers failures outside uploadOnce, such as encoding or building the body.
            Log.e(TAG, "豆包上行编排异常：" + describe(e), e);
            emitError("DOUBAO_INTERNAL", "识别服务连接异常，请重试", rid);
        }
    }

    /** 单次 HTTP 打 asr，判定是否可重试。 */
    private Attempt uploadOnce(String bodyJson, int attempt, String rid) {
        // Read once into a local so the empty check and the header use the same value even if
        // setToken runs meanwhile.
        String token = this.token;
        if (token == null || token.trim().isEmpty()) {
            return Attempt.fatal("DOUBAO_NO_TOKEN", "未拿到登录凭证，云端识别不可用");
        }
        long reqStartMs = SystemClock.elapsedRealtime();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ASR_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);
            // 定长上传，不走 chunked。
            byte[] bodyBytes = bodyJson.getBytes("UTF-8");
            // Requires the exact byte length, which is why the body is encoded to UTF-8 bytes
            // first.
            conn.setFixedLengthStreamingMode(bodyBytes.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(bodyBytes); }
            int code = conn.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null; readStream then
            // returns "".
            String resp = readStream(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            long cost = SystemClock.elapsedRealtime() - reqStartMs;
            emitDebug(rid, "{\"phase\":\"resp\",\"attempt\":" + attempt
                    + ",\"http\":" + code
                    + ",\"ms\":" + cost
                    + ",\"body\":\"" + jsonEsc(clipForDebug(resp)) + "\"}");
            // Any code other than 200 lands here, so a 204 becomes a non-retryable DOUBAO_HTTP_204
            // while 408, 425, 429 and 5xx are retried.
            if (code != 200) {
                String msg = "识别服务异常（HTTP " + code + "）";
                // 408/425/429 与 5xx 可重试。
                if (code == 408 || code == 425 || code == 429 || code >= 500) return Attempt.retry("DOUBAO_HTTP_" + code, msg);
                // 其他 4xx 不重试。
                return Attempt.fatal("DOUBAO_HTTP_" + code, msg);
            }
            JSONObject j;
            // An unparsable 200 body, including an empty one from a failed read, counts as
            // retryable.
            try { j = new JSONObject(resp); }
            catch (Throwable e) { return Attempt.retry("DOUBAO_BAD_RESPONSE", "识别服务返回了无法解析的内容"); }
            // A missing or non-string text field yields an empty final, which deliver still sends.
            if (j.optBoolean("ok", false)) return Attempt.ok(optStr(j, "text", ""));
            String ecode = optStr(j, "code", "");
            String emsg = optStr(j, "error", "识别失败");
            // NO_QUOTA / UNAUTH：不重试，也不通知宿主。
            if ("NO_QUOTA".equals(ecode)) return Attempt.quiet("DOUBAO_NO_QUOTA", emsg);
            if ("UNAUTH".equals(ecode))   return Attempt.quiet("DOUBAO_UNAUTH",   emsg);
            // NO_TOKEN / NO_PROVIDER / BAD_AUDIO：配置/入参类，重试无用。
            if ("NO_TOKEN".equals(ecode) || "NO_PROVIDER".equals(ecode) || "BAD_AUDIO".equals(ecode))
                return Attempt.fatal("DOUBAO_" + ecode, emsg);
            // 其余业务错误按可重试处理。
            return Attempt.retry("DOUBAO_FAILED", emsg);
        } catch (Throwable e) {
            // Any exception here, such as a timeout or refused connection, is treated as a
            // retryable network failure.
            Log.e(TAG, "豆包上行异常（第 " + attempt + " 趟）：" + describe(e), e);
            long cost = SystemClock.elapsedRealtime() - reqStartMs;
            emitDebug(rid, "{\"phase\":\"net\",\"attempt\":" + attempt
                    + ",\"ms\":" + cost
                    + ",\"err\":\"" + jsonEsc(describe(e)) + "\"}");
            return Attempt.retry("DOUBAO_NETWORK", describe(e));
        } finally {
            // Runs on every path, including early returns for HTTP errors.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** 豆包不可用 → 发 stt_error 并回调宿主。 */
    private void fallbackOrError(String rid, String code, String msg) {
        // Every call both emits stt_error and, when a callback is set, tells the host the backend
        // is unavailable.
        Log.w(TAG, "豆包不可用：" + code + " " + msg);
        events.emit("stt_error", rid, code, msg);
        if (callback != null) callback.onDoubaoUnavailable();
    }

    /** 成功交付：stt_final。空文也交付。 */
    private void deliver(String text, String reqId) {
        // Trimmed, so a whitespace-only result is delivered as an empty stt_final.
        String t = text == null ? "" : text.trim();
        Log.i(TAG, "豆包交付 final=\"" + t + "\" reqId=" + reqId);
        emitDebug(reqId, "{\"phase\":\"final\",\"text\":\"" + jsonEsc(t) + "\"}");
        events.emit("stt_final", reqId, t, "");
    }

    private void emitError(String code, String msg) { emitError(code, msg, this.reqId); }

    /**
     * Also mirrors the error into a debug event when debugging is on.
     */
    private void emitError(String code, String msg, String rid) {
        Log.w(TAG, "豆包 stt_error " + code + "：" + msg + " reqId=" + rid);
        emitDebug(rid, "{\"phase\":\"err\",\"code\":\"" + jsonEsc(code) + "\",\"msg\":\"" + jsonEsc(msg) + "\"}");
        events.emit("stt_error", rid, code, msg);
    }

    /** 调试开关打开时发 stt_debug，发送失败忽略。 */
    private void emitDebug(String rid, String json) {
        if (debugOn) {
            // Failures of the debug emit are swallowed so diagnostics can never break recognition.
            try { events.emit("stt_debug", rid, json, ""); } catch (Throwable ignored) {}
        }
    }

    /** 回放最后一段录音（调试用）。无录音/失败不抛，只发 debug。 */
    public synchronized void playLast() {
        // Monitor locks are reentrant, so calling the synchronized stopPlayLast from here does not
        // block.
        stopPlayLast();  // 先停掉上一次回放
        byte[] pcm = lastPcm;
        if (pcm == null || pcm.length == 0) { emitDebug("", "{\"phase\":\"play\",\"err\":\"没有可回放的录音\"}"); return; }
        try {
            // PCM 裸流包 WAV 头写到 cache 目录。
            File tmp = new File(ctx.getCacheDir(), "stt_last.wav");
            writeWav(tmp, pcm, SAMPLE_RATE);
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(tmp.getAbsolutePath());
            // The listener runs on the player's callback thread and takes the lock through
            // stopPlayLast to release the player.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer m) { stopPlayLast(); }
            });
            mp.prepare();
            // Stored before start() so a later stopPlayLast can stop and release it.
            player = mp;
            mp.start();
            // Bytes to milliseconds at 32000 bytes per second: 96000 bytes gives 3000 ms; the
            // 1000L keeps the product in long arithmetic.
            emitDebug("", "{\"phase\":\"play\",\"ms\":" + (pcm.length * 1000L / (SAMPLE_RATE * 2)) + "}");
        } catch (Throwable e) {
            Log.e(TAG, "回放失败：" + describe(e), e);
            emitDebug("", "{\"phase\":\"play\",\"err\":\"" + jsonEsc(describe(e)) + "\"}");
        }
    }

    /** 停掉正在回放的录音。 */
    public synchronized void stopPlayLast() {
        MediaPlayer mp = player;
        player = null;
        if (mp == null) return;
        try { mp.stop(); } catch (Throwable ignored) {}
        try { mp.release(); } catch (Throwable ignored) {}
    }

    /** 把 16-bit 单声道 PCM 裸流包一层 RIFF/PCM WAV 头写到 out。 */
    private static void writeWav(File out, byte[] pcm, int sampleRate) throws Exception {
        int channels = 1;
        int bits = 16;
        // 16000 Hz × 1 channel × 2 bytes gives 32000 bytes per second.
        int byteRate = sampleRate * channels * (bits / 8);
        int dataLen = pcm.length;
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] header = new byte[44];
            // RIFF header
            header[0]='R'; header[1]='I'; header[2]='F'; header[3]='F';
            // The RIFF size counts everything after these 8 bytes: 36 header bytes plus data, so
            // 32000 data bytes gives 32036.
            putLittleEndianInt(header, 4, 36 + dataLen);
            header[8]='W'; header[9]='A'; header[10]='V'; header[11]='E';
            // fmt subchunk
            header[12]='f'; header[13]='m'; header[14]='t'; header[15]=' ';
            putLittleEndianInt(header, 16, 16);            // subchunk1 size
            header[20]=1; header[21]=0;                    // PCM format
            header[22]=(byte)channels; header[23]=0;       // channels
            putLittleEndianInt(header, 24, sampleRate);
            putLittleEndianInt(header, 28, byteRate);
            // Block align: bytes per sample frame, 2 for 16-bit mono.
            header[32]=(byte)(channels*(bits/8)); header[33]=0;
            header[34]=(byte)bits; header[35]=0;
            // data subchunk
            header[36]='d'; header[37]='a'; header[38]='t'; header[39]='a';
            // Must equal pcm.length exactly, or players will read past or short of the samples.
            putLittleEndianInt(header, 40, dataLen);
            fos.write(header);
            fos.write(pcm);
        } finally {
            try { fos.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Low byte first: 32036 (0x7D24) is stored as 0x24, 0x7D, 0x00, 0x00.
     */
    private static void putLittleEndianInt(byte[] b, int off, int v) {
        b[off]   = (byte) (v & 0xff);
        b[off+1] = (byte) ((v >> 8) & 0xff);
        b[off+2] = (byte) ((v >> 16) & 0xff);
        b[off+3] = (byte) ((v >> 24) & 0xff);
    }

    /** JSON 字符串转义（双引号 / 反斜杠 / 控制字符）。 */
    private static String jsonEsc(String s) {
        // Produces content for a quoted JSON string only; callers add the surrounding quotes
        // themselves.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** 回包 body 超过 1200 字符时截断并加 “…(截断)”。 */
    private static String clipForDebug(String s) {
        if (s == null) return "";
        // Keeps debug events bounded when the backend returns a large body such as an HTML error
        // page.
        int limit = 1200;
        if (s.length() <= limit) return s;
        return s.substring(0, limit) + "…(截断)";
    }

    /** 取字符串字段：对象为 null 或值不是字符串时返回默认值。 */
    private static String optStr(JSONObject o, String key, String def) {
        // Only real strings count: a numeric value such as "code": 401 falls back to the default.
        Object v = o == null ? null : o.opt(key);
        return v instanceof String ? (String) v : def;
    }

    private static void sleepQuietly(long ms) {
        // Restores the interrupt flag so the worker thread can still see the interruption after
        // the sleep.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /**
     * Little-endian, low byte first, as the WAV format and a 16-bit PCM stream expect: sample -2
     * (0xFFFE) becomes 0xFE, 0xFF.
     */
    private static byte[] toBytes(short[] buf, int n) {
        byte[] out = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            out[i * 2] = (byte) (buf[i] & 0xff);
            out[i * 2 + 1] = (byte) ((buf[i] >> 8) & 0xff);
        }
        return out;
    }

    /** 一次上行尝试的结果。 */
    private static final class Attempt {
        final boolean ok;
        /**
         * Read by upload to decide between another attempt and ending the loop.
         */
        final boolean retryable;       // 失败可重试（网络/瞬时）
        /** 失败时是否回调宿主 onDoubaoUnavailable。 */
        final boolean notifyUnavailable;
        final String text;
        final String code;
        final String msg;
        private Attempt(boolean ok, boolean retryable, boolean notify, String text, String code, String msg) {
            this.ok = ok; this.retryable = retryable; this.notifyUnavailable = notify;
            this.text = text; this.code = code; this.msg = msg;
        }
        /**
         * ok attempts never retry or notify and carry empty code and msg.
         */
        static Attempt ok(String text) { return new Attempt(true, false, false, text == null ? "" : text, "", ""); }
        /** 可重试的失败，最终失败时通知宿主。 */
        static Attempt retry(String code, String msg) { return new Attempt(false, true, true, "", code, msg); }
        /** 不可重试的失败，通知宿主。 */
        static Attempt fatal(String code, String msg) { return new Attempt(false, false, true, "", code, msg); }
        /** 不可重试、也不通知宿主的失败。 */
        static Attempt quiet(String code, String msg) { return new Attempt(false, false, false, "", code, msg); }
    }

    /**
     * Returns "" on a null stream or any read error, so callers see an empty body rather than an
     * exception.
     */
    private static String readStream(InputStream is) {
        if (is == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = is.read(tmp)) > 0) bos.write(tmp, 0, n);
            return bos.toString("UTF-8");
        } catch (Throwable e) {
            return "";
        } finally {
            try { is.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Gives the simple class name, plus the message when present, for logs and error text.
     */
    private static String describe(Throwable e) { return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""); }
}
