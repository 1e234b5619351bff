/*
 * Routes speech to one of two engines, an offline neural engine or the system engine, based on a
 * stored preference and on which engine is ready right now. The preference is kept in `want` and
 * persisted through `Events`, while the engine in use is worked out again by `active()` on every
 * call. `announce()` reports readiness, a description and any fallback reason as one `tts_ready`
 * event. Speak and voice calls go to the active engine, while rate and stop go to both engines.
 */
package com.pelneza.app;

import android.util.Log;

/**
 * 朗读引擎的调度者。
 *
 * <p>契约：想要离线神经语音，却实际回退到系统语音时，会发出事件 {@code tts_ready}，
 * 并附上回退的原因，让用户知道「选了离线、实际说的是系统语音」。
 */
public final class TtsRouter {

    private static final String TAG = "PelneZa/TTS";
    public static final String ENGINE_NEURAL = "neural";
    public static final String ENGINE_SYSTEM = "system";
    private static final String PREF_ENGINE = "ttsEngineSource";
    private static final String PREFIX_NEURAL = "n:";

    private final Events events;
    private final NeuralTts neural;
    private final TtsOutput system;

    /** 用户「想要」哪个引擎（仅决定优先级）。 */
    private volatile String want;

    public TtsRouter(Events events, NeuralTts neural, TtsOutput system) {
        this.events = events;
        this.neural = neural;
        this.system = system;
        // 默认想要离线语音；离线不可用时 active() 会回退系统语音。
        String saved = events.pref(PREF_ENGINE, ENGINE_NEURAL);
        // Any saved value other than "system", including unknown strings, falls back to neural.
        this.want = ENGINE_SYSTEM.equals(saved) ? ENGINE_SYSTEM : ENGINE_NEURAL;
    }

    public String wanted() {
        return want;
    }

    /** 此刻真正干活的引擎：想要的能用就用想要的，否则回退到另一个能用的。 */
    public String active() {
        boolean neuralReady = neural != null && neural.isReady();
        // Preference comes first, then system, then neural as a last resort: with want=system,
        // system not ready and neural ready, the result is neural.
        if (ENGINE_NEURAL.equals(want) && neuralReady) return ENGINE_NEURAL;
        if (system != null && system.isReady()) return ENGINE_SYSTEM;
        if (neuralReady) return ENGINE_NEURAL;
        // An empty string means no engine is ready; `isReady()` and `announce()` rely on this.
        return "";
    }

    public boolean usingOffline() {
        return ENGINE_NEURAL.equals(active());
    }

    public boolean isReady() {
        return !active().isEmpty();
    }

    /** 当前引擎的描述。 */
    public String describe() {
        String a = active();
        if (ENGINE_NEURAL.equals(a)) {
            // This branch is reached only when `active()` returned neural, which requires `neural`
            // to be non-null.
            return "离线神经语音 · " + neural.numVoices() + " 个音色";
        }
        if (ENGINE_SYSTEM.equals(a)) {
            String info = system == null ? "" : system.engineInfo();
            return info == null || info.isEmpty() ? "系统语音" : info;
        }
        return "朗读不可用";
    }

    /** 切换引擎。无论是否变化，都播报「现在用的是什么」。 */
    public void setEngine(String engine) {
        // Null or any unrecognised name is treated as neural.
        String next = ENGINE_SYSTEM.equals(engine) ? ENGINE_SYSTEM : ENGINE_NEURAL;
        // Announcing even when nothing changed lets the listener always receive the current state.
        if (next.equals(want)) { announce(); return; }
        want = next;
        // Persisting the choice lets the constructor restore it on the next start.
        events.setPref(PREF_ENGINE, want);
        Log.i(TAG, "用户切换朗读引擎 → " + want);
        announce();
    }

    /**
     * 状态播报。
     * <b>回退时把原因写进事件</b>。
     */
    public void announce() {
        String a = active();
        String warn = "";
        // A warning appears only when neural is wanted but not active: with want=neural, neural
        // not ready and system ready, `a` is "system" and the warning carries `lastError()` or the
        // preparing message.
        if (ENGINE_NEURAL.equals(want) && !ENGINE_NEURAL.equals(a)) {
            warn = "已回退系统语音：" + (neural == null ? "离线语音未加载"
                    : neural.lastError() != null ? neural.lastError() : "离线语音还在准备中");
        }
        if (!warn.isEmpty()) Log.w(TAG, warn);
        // The second argument is "1" when any engine is ready and "0" otherwise.
        events.emit(Events.TYPE_TTS_READY, a.isEmpty() ? "0" : "1", describe(), warn);
    }

    public void speak(String utteranceText) {
        // `neural` cannot be null here, because `active()` returns neural only when it is
        // non-null.
        if (ENGINE_NEURAL.equals(active())) neural.speak(utteranceText);
        else if (system != null) system.speak(utteranceText);
    }

    public void stop() {
        if (neural != null) neural.stop();
        if (system != null) system.stop();
    }

    public void setRate(float rate) {
        // The rate goes to both engines, so a later fallback keeps the same speed.
        if (neural != null) neural.setSpeed(rate);
        if (system != null) system.setRate(rate);
    }

    public void setPitch(float pitch) {
        if (system != null) system.setPitch(pitch); // 神经语音不改音调
    }

    /** 音色名：{@code n:<sid>} 切离线说话人，其它名字切系统音色。 */
    public void setVoiceName(String name) {
        // A null name becomes empty and is passed to the system engine.
        String n = name == null ? "" : name.trim();
        if (n.startsWith(PREFIX_NEURAL)) {
            if (neural != null) neural.setSpeaker(parseSid(n));
        } else if (system != null) {
            system.setVoiceName(n);
        }
    }

    public String currentVoiceName() {
        if (ENGINE_NEURAL.equals(active())) {
            // The result uses the same `n:<sid>` form that `setVoiceName` parses, so speaker 3
            // gives "n:3".
            return PREFIX_NEURAL + (neural == null ? 0 : neural.speaker());
        }
        return system == null ? "" : system.currentVoiceName();
    }

    /**
     * 当前引擎的音色列表：离线语音在用时返回离线音色，否则返回系统音色；
     * 没有系统引擎时返回 {@code []}。
     */
    public String voicesJson() {
        if (ENGINE_NEURAL.equals(active())) return neural.voicesJson();
        return system == null ? "[]" : system.voicesJson();
    }

    public void shutdown() {
        stop();
        if (system != null) system.shutdown();
    }

    private static int parseSid(String name) {
        try {
            // For example, "n: 5" gives 5, while "n:abc" or "n:" gives 0.
            return Integer.parseInt(name.substring(PREFIX_NEURAL.length()).trim());
        } catch (Throwable t) {
            return 0;
        }
    }
}
