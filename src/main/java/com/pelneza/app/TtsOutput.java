/*
 * Wraps the platform TextToSpeech. ready turns true only on successful init, after the progress
 * listener is installed, so events flow from the first utterance on. Each speak uses an id
 * "sys-<k>", applies the current rate and pitch, and flushes anything still queued. Progress
 * callbacks become Events messages, with stopped utterances reported as done. While not ready, the
 * methods do nothing, emit NOT_READY, or return empty values.
 */
package com.pelneza.app;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统朗读引擎（TextToSpeech）。朗读进度转成 tts_start / tts_done / tts_error 事件；
 * 初始化成功后回调 onReady，由宿主交给 TtsRouter 播报。
 */
public class TtsOutput {

    private final Events events;
    private final TextToSpeech tts;
    /**
     * Set from the init callback, read from other threads, and cleared by shutdown.
     */
    private volatile boolean ready;
    private volatile float rate = 1f;
    private volatile float pitch = 1f;
    private int seq;

    public TtsOutput(Context ctx, final Events events, final Runnable onReady) {
        this.events = events;
        this.tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // On a failed init, ready stays false and onReady never runs.
                if (status != TextToSpeech.SUCCESS) return;
                tts.setOnUtteranceProgressListener(new Progress());
                ready = true;
                if (onReady != null) onReady.run();
            }
        });
    }

    public boolean isReady() { return ready; }

    /** 系统默认引擎的包名描述；拿不到时返回 ""。 */
    public String engineInfo() {
        // Returns "系统语音 · " followed by the default engine's package name, or "" when not ready or
        // no engine is reported.
        String e = ready ? tts.getDefaultEngine() : null;
        return e == null || e.isEmpty() ? "" : "系统语音 · " + e;
    }

    public void speak(String text) {
        String id;
        synchronized (this) { id = "sys-" + (++seq); }
        if (!ready) {
            // The error is emitted on the caller's thread, and the sequence number is still used
            // up.
            events.emit(Events.TYPE_TTS_ERROR, id, "NOT_READY", "系统语音还没准备好");
            return;
        }
        // Rate and pitch are applied before every utterance, so setRate and setPitch take effect
        // on the next speak.
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        // QUEUE_FLUSH drops whatever is speaking or queued before this text.
        tts.speak(text == null ? "" : text, TextToSpeech.QUEUE_FLUSH, null, id);
    }

    public void stop() {
        if (ready) tts.stop();
    }

    public void setRate(float rate) { this.rate = rate; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    /** 按名字切换音色；不认识的名字不动。 */
    public void setVoiceName(String name) {
        if (!ready) return;
        for (Voice v : voices()) {
            // Exact name match; the first matching voice wins.
            if (v.getName().equals(name)) { tts.setVoice(v); return; }
        }
    }

    public String currentVoiceName() {
        Voice v = ready ? tts.getVoice() : null;
        return v == null ? "" : v.getName();
    }

    /** [{"name":…,"label":…}]，label 为音色语言。 */
    public String voicesJson() {
        JSONArray arr = new JSONArray();
        try {
            for (Voice v : voices()) {
                arr.put(new JSONObject().put("name", v.getName())
                        .put("label", v.getLocale() == null ? "" : v.getLocale().getDisplayName()));
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    public void shutdown() {
        ready = false;
        tts.shutdown();
    }

    private Iterable<Voice> voices() {
        Set<Voice> set = null;
        // A null result or any throwable from getVoices yields an empty set.
        try { set = ready ? tts.getVoices() : null; } catch (Throwable ignored) {}
        return set == null ? Collections.<Voice>emptySet() : set;
    }

    private class Progress extends UtteranceProgressListener {
        @Override public void onStart(String id) { events.emit(Events.TYPE_TTS_START, id); }
        @Override public void onDone(String id) { events.emit(Events.TYPE_TTS_DONE, id); }
        /**
         * A stop, including the flush done by a new speak, is reported as done, so each start is
         * closed by done or error.
         */
        @Override public void onStop(String id, boolean interrupted) { events.emit(Events.TYPE_TTS_DONE, id); }
        @Override public void onError(String id) { events.emit(Events.TYPE_TTS_ERROR, id, "ERROR"); }
        @Override public void onError(String id, int code) { events.emit(Events.TYPE_TTS_ERROR, id, String.valueOf(code)); }
    }
}
