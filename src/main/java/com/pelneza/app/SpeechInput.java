/*
 * Wraps speech-to-text behind one start/stop/cancel API that routes to the DoubaoStt delegate or
 * to Android's SpeechRecognizer, chosen by a persisted engine preference. On the system path a
 * session keeps listening past each end of utterance. Every final result, and every error below
 * the error limit, is held, and a fresh recognizer instance starts 300 ms later. Text is merged
 * with joinTranscripts. finishRound emits the accumulated text once as stt_final, after a stop,
 * the 90 s cap, repeated hard errors or a failed rebuild. Recognizer calls and the timers run on
 * the main Handler, and each pending timer lives in its own field so it can be cancelled.
 */
package com.pelneza.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Public methods may be called from any thread; system-path work is forwarded to the main looper
 * through runOnMain.
 */
public class SpeechInput {

    /** 系统 SpeechRecognizer 引擎 */
    public static final String ENGINE_SYSTEM = "cloud";
    /** 默认引擎：豆包 */
    public static final String ENGINE_DOUBAO = "doubao";
    private static final String ENGINE_DEFAULT = ENGINE_DOUBAO;
    /**
     * Preference key written by setEngine and read once in the constructor.
     */
    private static final String ENGINE_PREF = "stt_engine";

    private static final String TAG = "PelneZa/STT";

    /** 启动后这段时间内引擎无任何回调，判定无响应 */
    private static final long ACCEPT_TIMEOUT_MS = 8000L;
    /** 首轮静音 2s 认句尾 */
    private static final long SILENCE_MS = 2000L;
    /** 续听轮静音 3s（给长停顿余地，不是无限等） */
    private static final long SILENCE_LONG_MS = 3000L;
    /** 续听重挂后静音期：吞掉旧实例尾音 */
    private static final long CONTINUE_SETTLE_MS = 800L;
    /** 续听重挂前延迟 */
    private static final long CONTINUE_RESTART_DELAY_MS = 300L;
    /** 续听轮保险：单轮最长 90 秒，到点按已收内容交付 */
    private static final long CONTINUE_IDLE_CAP_MS = 90 * 1000L;
    /**
     * Sent to the engine as EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS on every round.
     */
    private static final long MIN_UTTERANCE_MS = 500L;

    /** 停止键宽限：点停止后最多等 1.5s 取识别结果 */
    private static final long STOP_DELIVER_MS = 1500L;

    /** 续听连续硬错误上限，防无限空转 */
    private static final int MAX_CONTINUE_ERRORS = 3;

    private final Events events;
    private final Activity activity;
    private final DoubaoStt doubao;

    /**
     * Snapshot of isRecognitionAvailable taken at construction; ensureRecognizer clears it when
     * instance creation throws, and nothing sets it back to true.
     */
    private volatile boolean available;
    private volatile boolean destroyed;
    /**
     * Cleared again by setDoubaoToken when a non-blank token arrives, so the next start retries
     * the delegate.
     */
    private volatile boolean doubaoFailed;       // 本会话豆包是否已被标记为不可用
    private volatile boolean listening;
    private volatile String engine;              // 用户选的引擎
    /**
     * Set on every start; stop and cancel route by this rather than by engine, so changing the
     * preference mid-session still stops the engine that is actually running.
     */
    private volatile String activeEngine = "";   // 本次会话实际启动的引擎
    /**
     * Echoed as the id in every system-path event; replaced only when startOnMain begins a new
     * session.
     */
    private volatile String reqId = "";
    /**
     * All timers and recognizer teardown are posted here so SpeechRecognizer is driven from the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Current instance; Listener.skip compares its owner against this to drop callbacks from
     * recycled instances.
     */
    private SpeechRecognizer recognizer;

    private Runnable acceptWatchdog;
    /**
     * Used only by logRound to report session duration.
     */
    private long sessionStartAt;
    private boolean sawEndOfSpeech;    // 本轮见过 onEndOfSpeech：引擎觉得自己收尾了
    private boolean sawRms;            // 本轮见过 rms 回调
    private boolean sawPartial;        // 本轮见过 partial：引擎还在干活

    /**
     * Continuation count, used only in log lines and reset by resetRound.
     */
    private int continuations;
    /**
     * Transcript accumulated over finished rounds; this is what gets delivered when a stop, the
     * cap or errors end the session before the engine returns a last result.
     */
    private String heldText;
    /**
     * True from beginContinuation until finishRound, cancel, destroy or the watchdog; it sends
     * onResults and onError into their continuation branches.
     */
    private boolean continuing;
    // 续听轮起点：用于判定重启后的静音期
    private long continueStartAt;


    /**
     * Consecutive hard errors. A result, a benign NO_MATCH or SPEECH_TIMEOUT, or a new start
     * resets it to zero.
     */
    private int continueErrors;
    private boolean roundDone;          // 本轮已出结果——迟到/回声回调一律丢弃
    private boolean stopRequested;      // 用户已点停止，等引擎交结果再交付
    /**
     * Pending delayed restart; it is non-null only during the 300 ms gap before a new instance is
     * built.
     */
    private Runnable continueRestart;
    private Runnable continueDeadline;
    private Runnable stopDeliverDeadline;

    /**
     * The engine choice is restored from preferences, and system recognition availability is
     * checked once here.
     */
    public SpeechInput(Events events, Activity activity, DoubaoStt doubao) {
        this.events = events;
        this.activity = activity;
        this.doubao = doubao;
        this.available = SpeechRecognizer.isRecognitionAvailable(activity);
        String stored = events.pref(ENGINE_PREF, ENGINE_DEFAULT);
        this.engine = normalize(stored);
    }

    /**
     * The match is exact and case-sensitive, so a stored "Cloud" or "" falls back to
     * ENGINE_DEFAULT (doubao).
     */
    private static String normalize(String v) {
        if (ENGINE_DOUBAO.equals(v)) return ENGINE_DOUBAO;
        if (ENGINE_SYSTEM.equals(v)) return ENGINE_SYSTEM;
        return ENGINE_DEFAULT;
    }

    /**
     * For the doubao engine the delegate alone decides readiness; doubaoFailed and the system flag
     * are not consulted here.
     */
    public boolean isAvailable() {
        if (destroyed) return false;
        if (ENGINE_DOUBAO.equals(engine)) return doubao.isReady();
        return available;
    }

    public boolean isListening() {
        if (doubao.isListening()) return true;
        return listening;
    }

    public String getEngine() {
        return engine;
    }

    /**
     * The value is trimmed but not lowercased, so " cloud " selects the system engine while
     * "CLOUD" falls back to doubao; the running session keeps its activeEngine.
     */
    public void setEngine(String engine) {
        String normalized = normalize(engine == null ? "" : engine.trim());
        events.setPref(ENGINE_PREF, normalized);
        this.engine = normalized;
    }

    /**
     * A null or blank token is still passed to the delegate but leaves doubaoFailed unchanged.
     */
    public void setDoubaoToken(String token) {
        doubao.setToken(token);
        if (token != null && !token.trim().isEmpty()) {
            doubaoFailed = false;
        }
    }

    /** 切换豆包调试模式 */
    public void setDoubaoDebug(boolean on) {
        DoubaoStt.setDebug(on);
    }

    /** 播放上一段录音 */
    public void playLast() {
        if (doubao != null) doubao.playLast();
    }

    public void stopPlayLast() {
        if (doubao != null) doubao.stopPlayLast();
    }

    /** 本会话标记豆包暂不可用 */
    public void markDoubaoUnavailable() {
        // The guard makes the warning log only once per transition into the unavailable state.
        if (!doubaoFailed) {
            this.doubaoFailed = true;
            Log.w(TAG, "豆包本会话标记为不可用（云端无凭证/网络且本地无兜底）");
        }
    }

    public boolean isDoubaoReady() {
        return doubao.isReady();
    }

    /**
     * A null id becomes "", so events always carry a non-null request id.
     */
    public void start(String id) {
        final String reqId = id == null ? "" : id;
        if (destroyed) return;
        if (ENGINE_DOUBAO.equals(engine)) {
            // 启动前凭证检查：无凭证或已标记不可用 → 直接报错
            if (doubaoFailed || !doubao.hasToken()) {
                String reason = doubaoFailed
                        ? "语音识别不可用，请稍后再试"
                        : "语音识别不可用（未取得登录凭证，请重新登录后重试）";
                // activeEngine is set even on this error path, so a later stop or cancel goes to
                // the delegate rather than to a system recognizer.
                activeEngine = ENGINE_DOUBAO;
                events.emit("stt_error", reqId, "STT_UNAVAILABLE", reason);
                Log.w(TAG, "豆包不可用且已取消兜底：doubaoFailed=" + doubaoFailed + " hasToken=" + doubao.hasToken());
                return;
            }
            activeEngine = ENGINE_DOUBAO;
            doubao.start(reqId);
            return;
        }
        activeEngine = ENGINE_SYSTEM;
        startSystem(reqId);
    }

    private void startSystem(final String id) {
        runOnMain(new Runnable() {
            public void run() { startOnMain(id); }
        });
    }

    /**
     * Stop does not deliver at once. It sets stopRequested and waits for onResults or onError to
     * hand over the tail, or for the 1.5 s deadline.
     */
    public void stop() {
        if (ENGINE_DOUBAO.equals(activeEngine)) {
            doubao.stop();
            return;
        }
        runOnMain(new Runnable() {
            public void run() {
                cancelAcceptWatchdog();
                cancelContinueRestart();
                // 点停止：让引擎收尾，等它交出结果再交付全部。
                stopRequested = true;
                // listening is cleared immediately even though delivery is still pending;
                // cancelling continueRestart above keeps a new instance from being built in the
                // meantime.
                try { if (recognizer != null) recognizer.stopListening(); } catch (Throwable t) { }
                listening = false;
                armStopDeliverDeadline();
            }
        });
    }

    /** 兜底计时器：停止键按下后最多等 STOP_DELIVER_MS 取识别结果，等不到就用已收内容交付 */
    private void armStopDeliverDeadline() {
        cancelStopDeliverDeadline();
        stopDeliverDeadline = new Runnable() {
            public void run() {
                stopDeliverDeadline = null;
                // If a result or error already delivered the round, or cancel cleared
                // stopRequested, the deadline does nothing.
                if (roundDone || !stopRequested) return;
                continuing = false;
                stopRequested = false;
                // Only text from completed rounds is delivered here; partial text shown since the
                // last result is not included.
                finishRound(heldText, "点停止后引擎未按时交结果，按已收内容交付");
            }
        };
        main.postDelayed(stopDeliverDeadline, STOP_DELIVER_MS);
    }

    /**
     * The field is cleared before removeCallbacks, the same pattern as the other cancel helpers,
     * so the field is null whenever no timer is pending.
     */
    private void cancelStopDeliverDeadline() {
        if (stopDeliverDeadline != null) {
            Runnable r = stopDeliverDeadline;
            stopDeliverDeadline = null;
            main.removeCallbacks(r);
        }
    }

    /**
     * No stt_final is emitted. continueRestart and continueDeadline are left queued, but both
     * check continuing, which is false here, so they become no-ops.
     */
    public void cancel() {
        if (ENGINE_DOUBAO.equals(activeEngine)) {
            doubao.cancel();
            return;
        }
        runOnMain(new Runnable() {
            public void run() {
                cancelAcceptWatchdog();
                continuing = false;
                heldText = null;
                roundDone = true;   // 本轮后续回调一律丢弃
                stopRequested = false;
                cancelStopDeliverDeadline();
                try { if (recognizer != null) recognizer.cancel(); } catch (Throwable t) { }
                listening = false;
            }
        });
    }

    /**
     * Flags are set on the calling thread so isAvailable and start reject work immediately;
     * instance teardown and timer removal happen on the main thread.
     */
    public void destroy() {
        destroyed = true;
        listening = false;
        continuing = false;
        heldText = null;
        roundDone = true;
        stopRequested = false;
        doubao.destroy();
        runOnMain(new Runnable() {
            public void run() {
                cancelAcceptWatchdog();
                cancelContinueDeadline();
                cancelContinueRestart();
                cancelStopDeliverDeadline();
                SpeechRecognizer old = recognizer;
                recognizer = null;
                if (old != null) {
                    try { old.cancel(); } catch (Throwable t) { }
                    try { old.destroy(); } catch (Throwable t) { }
                }
            }
        });
    }

    // ---- 系统 SpeechRecognizer 路径 ----

    private void startOnMain(String id) {
        // Checks run in order: destroyed, no service, no RECORD_AUDIO permission, instance
        // creation failure; each failure except destroyed emits one stt_error and stops.
        if (destroyed) {
            Log.w(TAG, "识别请求被忽略：SpeechInput 已销毁");
            return;
        }
        if (!available) {
            events.emit("stt_error", id, "UNAVAILABLE", "本机没有可用的语音识别服务");
            return;
        }
        if (!hasMicPermission()) {
            events.emit("stt_error", id, "NO_PERMISSION", "未授予麦克风权限");
            return;
        }
        if (!ensureRecognizer()) {
            events.emit("stt_error", id, "UNAVAILABLE", "语音识别引擎初始化失败，请重启 App 再试");
            return;
        }
        // Starting while a session is live cancels the old instance without delivering its held
        // text.
        if (listening) {
            try { recognizer.cancel(); } catch (Throwable t) { }
            listening = false;
        }
        // New session state: the error count, the stop flag and the round counters are reset
        // before listening, so callbacks from the new instance see a clean round.
        this.reqId = id;
        roundDone = false;
        stopRequested = false;
        continueErrors = 0;
        cancelStopDeliverDeadline();
        resetRound();
        try {
            // The first round ends an utterance after 2000 ms of silence; continuation rounds use
            // 3000 ms.
            recognizer.startListening(buildIntent(SILENCE_MS));
            listening = true;
            armAcceptWatchdog(id);
        } catch (Throwable t) {
            listening = false;
            cancelAcceptWatchdog();
            // The instance that failed to start is dropped so the next start builds a fresh one.
            recycleRecognizer();
            events.emit("stt_error", id, "START_FAILED", describe(t));
        }
    }

    /**
     * Any callback from the current instance cancels this through skip(); with no callback for
     * 8000 ms the session is abandoned and reported as NO_ENGINE_RESPONSE instead of stt_final.
     */
    private void armAcceptWatchdog(final String id) {
        cancelAcceptWatchdog();
        acceptWatchdog = new Runnable() {
            public void run() {
                acceptWatchdog = null;
                Log.w(TAG, "识别引擎 8s 内无任何回调，判定无响应");
                listening = false;
                continuing = false;
                cancelContinueDeadline();
                recycleRecognizer();
                events.emit("stt_error", id, "NO_ENGINE_RESPONSE", "语音识别引擎没有响应");
            }
        };
        main.postDelayed(acceptWatchdog, ACCEPT_TIMEOUT_MS);
    }

    private void cancelAcceptWatchdog() {
        if (acceptWatchdog != null) {
            Runnable r = acceptWatchdog;
            acceptWatchdog = null;
            main.removeCallbacks(r);
        }
    }


    /** 新会话开始：清空本轮状态。 */
    private void resetRound() {
        sessionStartAt = SystemClock.uptimeMillis();
        sawEndOfSpeech = false;
        sawRms = false;
        sawPartial = false;
        continuations = 0;
        heldText = null;
        continuing = false;
        continueStartAt = 0;
        cancelContinueDeadline();
    }

    /** 记下已收文本，延迟后重建实例继续听。 */
    private void beginContinuation(String transcript) {
        // roundDone is reopened below so the next instance's callbacks are processed after an
        // earlier delivery state.
        continuations++;
        this.heldText = transcript;
        this.continuing = true;
        continueStartAt = SystemClock.uptimeMillis();
        roundDone = false;
        Log.i(TAG, "续听第 " + continuations + " 轮：已收文本=\"" + transcript + "\"（"
                + wordCount(transcript) + " 个词）—— 300ms 后重建实例再听"
                + "（同一实例连挂第二回在这台引擎上是哑的）");

        // 同一实例连挂第二回是哑的，所以延迟后毁旧建新再听。
        cancelContinueRestart();
        continueRestart = new Runnable() {
            public void run() {
                continueRestart = null;
                // Checking continuing aborts the restart if finishRound, cancel or the watchdog
                // ended the session during the 300 ms gap.
                if (continuing) restartForContinuation();
            }
        };
        main.postDelayed(continueRestart, CONTINUE_RESTART_DELAY_MS);
    }

    private void cancelContinueRestart() {
        if (continueRestart != null) {
            Runnable r = continueRestart;
            continueRestart = null;
            main.removeCallbacks(r);
        }
    }

    /** 续听重挂：毁旧建新实例，用续听轮参数开听，并挂上空闲兜底。 */
    private void restartForContinuation() {
        // The old instance is recycled first, so its callbacks stop passing skip() before the new
        // one exists.
        recycleRecognizer();
        if (!ensureRecognizer()) {
            continuing = false;
            finishRound(heldText, "续听无法重建识别实例");
            return;
        }
        try {
            recognizer.startListening(buildIntent(SILENCE_LONG_MS));
            listening = true;
            armAcceptWatchdog(reqId);
            // Each continuation re-arms the cap, so the 90 s are counted from the latest restart,
            // not from the session start.
            armContinueCap(CONTINUE_IDLE_CAP_MS);
        } catch (Throwable t) {
            continuing = false;
            finishRound(heldText, "续听启动失败 " + describe(t));
        }
    }

    /**
     * Firing stops listening and delivers heldText, unless continuing was already cleared.
     */
    private void armContinueCap(final long ms) {
        cancelContinueDeadline();
        continueDeadline = new Runnable() {
            public void run() {
                continueDeadline = null;
                if (!continuing) return;
                Log.w(TAG, "续听空闲兜底 " + ms + "ms 到点（用户一直没点停止）—— 交付已收内容");
                continuing = false;
                try { recognizer.stopListening(); } catch (Throwable t) { }
                finishRound(heldText, "续听空闲兜底到点");
            }
        };
        main.postDelayed(continueDeadline, ms);
    }

    private void cancelContinueDeadline() {
        if (continueDeadline != null) {
            Runnable r = continueDeadline;
            continueDeadline = null;
            main.removeCallbacks(r);
        }
    }

    /**
     * Every system-path delivery passes through here: all four timers are cancelled, roundDone
     * blocks late callbacks, the instance is recycled, and stt_final carries reqId, the trimmed
     * text (null gives "") and an empty fourth value.
     */
    private void finishRound(String transcript, String reason) {
        String text = transcript == null ? "" : transcript.trim();
        listening = false;
        continuing = false;
        cancelAcceptWatchdog();
        cancelContinueDeadline();
        cancelContinueRestart();
        cancelStopDeliverDeadline();
        stopRequested = false;
        roundDone = true;
        recycleRecognizer();
        logRound(reason + " 交付=" + (text.isEmpty() ? "空" : "\"" + text + "\""));
        events.emit("stt_final", reqId, text, "");
    }

    /**
     * Counts runs of non-whitespace, e.g. "  turn   left " gives 2; used only in log output.
     */
    private static int wordCount(String t) {
        if (t == null) return 0;
        t = t.trim();
        if (t.isEmpty()) return 0;
        return t.split("\\s+").length;
    }

    /**
     * Case-insensitive overlap merge of whole words. "Hello world" + "world" gives "Hello world". "hi" + "Hi
     * there" gives "Hi there". "one" + "two" gives "one two". A null or blank side yields the
     * other side, trimmed.
     */
    private static String joinTranscripts(String held, String fresh) {
        // Only whole-suffix or whole-prefix matches merge, so "a b" + "b c" gives "a b b c", and
        // "go home" + "go" gives "go home go".
        String prior = held == null ? "" : held.trim();
        String extra = fresh == null ? "" : fresh.trim();
        if (prior.isEmpty()) return extra;
        if (extra.isEmpty()) return prior;
        if (prior.equalsIgnoreCase(extra)) return prior;
        if (prior.toLowerCase().endsWith(" " + extra.toLowerCase())) return prior;
        if (extra.toLowerCase().startsWith(prior.toLowerCase() + " ")) return extra;
        return prior + " " + extra;
    }

    /**
     * spoke is false when the instance produced only ready and result callbacks, which the log
     * marks explicitly.
     */
    private void logRound(String outcome) {
        boolean spoke = sawRms || sawPartial || sawEndOfSpeech;
        Log.i(TAG, "本轮：" + outcome
                + " 会话≈" + (SystemClock.uptimeMillis() - sessionStartAt) + "ms"
                + " 回调=" + (sawRms ? "rms " : "")
                + (sawPartial ? "partial " : "")
                + (sawEndOfSpeech ? "endOfSpeech" : "")
                + (spoke ? "" : "(只有 ready/results)"));
    }

    /**
     * Each instance gets a Listener bound to itself, which lets skip() tell current callbacks from
     * stale ones. A creation failure clears available, so every later startOnMain reports
     * UNAVAILABLE.
     */
    private boolean ensureRecognizer() {
        if (recognizer != null) return true;
        try {
            SpeechRecognizer fresh = SpeechRecognizer.createSpeechRecognizer(activity);
            fresh.setRecognitionListener(new Listener(fresh));
            recognizer = fresh;
            return true;
        } catch (Throwable t) {
            recognizer = null;
            available = false;
            return false;
        }
    }

    /** 毁实例：同步置空引用，destroy 投到主线程异步进行（SpeechRecognizer 线程要求）。 */
    private void recycleRecognizer() {
        // Clearing the watchdog here keeps the dropped instance's timer from failing the session
        // after the instance is gone.
        cancelAcceptWatchdog();
        final SpeechRecognizer old = recognizer;
        recognizer = null;
        if (old == null) return;
        main.post(new Runnable() {
            public void run() {
                try { old.cancel(); } catch (Throwable t) { }
                try { old.destroy(); } catch (Throwable t) { }
            }
        });
    }

    private boolean hasMicPermission() {
        return activity.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Language is fixed to en-US. Both silence extras get the same value, and up to 3 hypotheses
     * are requested, of which best() takes the first.
     */
    private Intent buildIntent(long completeSilenceMs) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // 静音断句时长：只对识别引擎生效，不影响录音时长。
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, completeSilenceMs);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, completeSilenceMs);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, MIN_UTTERANCE_MS);
        Log.i(TAG, "识别参数 language=en-US silence=" + completeSilenceMs + "ms min=" + MIN_UTTERANCE_MS + "ms");
        return i;
    }

    /**
     * On the main thread the work runs synchronously, so a stop or cancel from the UI thread has
     * taken effect when the call returns.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private static String describe(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        return (m == null || m.trim().isEmpty()) ? t.getClass().getSimpleName() : m;
    }

    /**
     * Returns the top hypothesis, or "" when the bundle, the list or its first entry is missing.
     */
    private static String best(Bundle results) {
        if (results == null) return "";
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty()) return "";
        String top = list.get(0);
        return top == null ? "" : top;
    }

    private static String errorText(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "录音出错，请重试";
            case SpeechRecognizer.ERROR_CLIENT: return "识别客户端出错";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "麦克风权限被拒绝";
            case SpeechRecognizer.ERROR_NETWORK: return "识别需要网络，当前网络不可用";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "识别网络超时";
            case SpeechRecognizer.ERROR_NO_MATCH: return "没有听清，再说一次试试";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "识别引擎忙，稍后再试";
            case SpeechRecognizer.ERROR_SERVER: return "识别服务返回错误";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "没有检测到说话";
            default: return "识别失败（" + error + "）";
        }
    }

    /**
     * One Listener per SpeechRecognizer instance; its owner never changes.
     */
    private class Listener implements RecognitionListener {
        private final SpeechRecognizer owner;

        Listener(SpeechRecognizer owner) {
            this.owner = owner;
        }

        /**
         * Any callback from the current instance proves the engine is alive, so the accept
         * watchdog is cancelled here.
         */
        private boolean skip() {
            if (owner != recognizer) return true;
            cancelAcceptWatchdog();
            return false;
        }

        /** 本轮是否已出结果——迟到/回声回调一律丢弃，不准重开会话。 */
        private boolean finished() { return roundDone; }

        /** 续听重启窗口内（吞掉旧实例尾音的 800ms）。 */
        private boolean inContinueSettle() {
            // The window starts at beginContinuation, not at the restart. With a 300 ms restart
            // delay and an 800 ms window, the new instance's first 500 ms are also treated as
            // echo.
            return continuing && SystemClock.uptimeMillis() - continueStartAt < CONTINUE_SETTLE_MS;
        }

        @Override public void onReadyForSpeech(Bundle params) {
            if (skip()) return;
            events.emit("stt_ready", reqId);
        }

        @Override public void onBeginningOfSpeech() {
            if (skip()) return;
            events.emit("stt_speech_start", reqId);
        }

        @Override public void onRmsChanged(float rmsdB) {
            if (skip()) return;
            sawRms = true;
        }

        /**
         * End of speech is only recorded; delivery or continuation waits for onResults or onError.
         */
        @Override public void onEndOfSpeech() {
            if (skip()) return;
            sawEndOfSpeech = true;
            if (finished()) return;
            Log.i(TAG, "引擎收尾（endOfSpeech），续听即将接管");
        }

        /**
         * Branches are tried in order: pending stop, continuation, already delivered, then the
         * first-round error.
         */
        @Override public void onError(int error) {
            if (skip()) return;
            if (stopRequested) {
                // 点停止后引擎报错：按已收内容交付。
                continuing = false;
                stopRequested = false;
                cancelStopDeliverDeadline();
                finishRound(heldText,
                        "点停止后引擎报错(error=" + error + ")，按已收内容交付");
                return;
            }
            if (continuing) {
                // Only the old instance's errors, before the restart runs, are echoes to drop.
                if (inContinueSettle() && continueRestart != null) {
                    Log.i(TAG, "续听重启窗口内收到 error=" + error + "，按余音丢弃");
                    return;
                }
                // NO_MATCH / SPEECH_TIMEOUT 只是没听到话，不计数；其余错误连续到上限按已收内容交付。
                boolean benign = (error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                // With MAX_CONTINUE_ERRORS at 3, the sequence NETWORK, NETWORK, NO_MATCH, NETWORK
                // counts 1, 2, 0, 1 and keeps listening; three hard errors in a row deliver.
                if (!benign) {
                    continueErrors++;
                    if (continueErrors >= MAX_CONTINUE_ERRORS) {
                        continuing = false;
                        finishRound(heldText,
                                "续听连续 " + continueErrors + " 次错误(error=" + error + ")，按已收内容交付");
                        return;
                    }
                } else {
                    continueErrors = 0;
                }
                Log.i(TAG, "续听轮 error=" + error + "（benign=" + benign + "）—— 再挂一轮继续听");
                // heldText is carried over unchanged, since an error adds no text.
                beginContinuation(heldText);
                return;
            }
            // Late errors after delivery must not reopen a session, since beginContinuation would
            // reset roundDone.
            if (finished()) {
                Log.i(TAG, "丢弃迟到回调：本轮已出结果，error=" + error);
                return;
            }
            if (stopRequested) {
                listening = false;
                continuing = false;
                stopRequested = false;
                cancelStopDeliverDeadline();
                finishRound(heldText != null ? heldText : "",
                        "已松手，按已收内容交付(error=" + error + ")");
                return;
            }
            // 首轮出错：静默续听；连续硬错误到上限才按已收内容交付。
            boolean clean = (error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            if (!clean) {
                continueErrors++;
                if (continueErrors >= MAX_CONTINUE_ERRORS) {
                    listening = false;
                    finishRound(heldText != null ? heldText : "",
                            "连续 " + continueErrors + " 次错误(error=" + error + ")，按已收内容交付");
                    return;
                }
                // 客户端错误或引擎忙：旧实例不可信，换新实例。
                if (error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    // Recycling nulls the instance at once, so its remaining callbacks are skipped
                    // during the 300 ms before restartForContinuation builds the next one.
                    recycleRecognizer();
                }
            } else {
                continueErrors = 0;
            }
            String errLabel = (error == SpeechRecognizer.ERROR_NO_MATCH) ? "NO_MATCH" : String.valueOf(error);
            logRound("错误 " + errLabel + "（按住中，静默续听）");
            // A first-round error becomes a continuation with empty held text, so the user sees no
            // error and listening goes on.
            beginContinuation(heldText != null ? heldText : "");
        }

        @Override public void onResults(Bundle results) {
            if (skip()) return;
            String text = best(results);
            // 出了结果 → 连续错误清零。
            continueErrors = 0;
            if (stopRequested) {
                // 点停止后：尾段这句照收，全部累积文本交付。
                continuing = false;
                stopRequested = false;
                cancelStopDeliverDeadline();
                // For example, held "turn left" with tail "then stop" delivers "turn left then
                // stop".
                finishRound(joinTranscripts(heldText, text),
                        "用户点停止" + (text.isEmpty() ? "" : "，尾段=\"" + text + "\""));
                return;
            }
            if (continuing) {
                // 续听轮：接上本轮结果再听。
                if (inContinueSettle()) {
                    Log.i(TAG, "续听重启窗口内收到结果 \"" + text + "\"，按余音丢弃");
                    return;
                }
                String cumulative = joinTranscripts(heldText, text);
                // An empty result continues with the held text unchanged.
                if (text.isEmpty()) {
                    beginContinuation(heldText);
                    return;
                }
                Log.i(TAG, "续听接上 \"" + text + "\"，累计=\"" + cumulative + "\" —— 继续听");
                beginContinuation(cumulative);
                return;
            }
            // Late results after delivery are dropped, and only non-empty ones are logged.
            if (finished()) {
                if (!text.isEmpty()) {
                    Log.i(TAG, "丢弃迟到回调：本轮已交付，又来一条非空结果 \"" + text + "\"");
                }
                return;
            }
            // 首轮结果：接着续听，直到用户点停止。
            beginContinuation(text);
        }

        @Override public void onPartialResults(Bundle partialResults) {
            if (skip()) return;
            sawPartial = true;
            if (finished()) return;
            String partial = best(partialResults);
            // In the first round the raw partial is emitted, even when empty; continuation rounds
            // emit the merged text.
            if (!continuing) {
                events.emit("stt_partial", reqId, partial);
                return;
            }
            // 续听重启窗口内不发 partial（吃掉旧实例尾音）；发的是已收文本加本轮 partial 的累计。
            if (inContinueSettle() || partial.isEmpty()) return;
            events.emit("stt_partial", reqId, joinTranscripts(heldText, partial));
        }

        /**
         * Engine events and raw audio buffers are not used.
         */
        @Override public void onEvent(int eventType, Bundle params) { }

        @Override public void onBufferReceived(byte[] buffer) { }
    }
}
