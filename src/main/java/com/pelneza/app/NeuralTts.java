/*
 * Offline multi-speaker speech. One worker thread first loads a VoiceEngine from a model file in
 * assets, then runs each speak request in order, so synthesis never overlaps loading or another
 * utterance. Each utterance gets an id "n-<k>", is synthesized whole into 16-bit mono PCM and is
 * streamed to an AudioTrack in 8192-byte chunks, with start, done and error sent through Events.
 * stop only bumps a generation counter, which queued and playing utterances compare against their
 * captured value; speaker and speed are read at synthesis time.
 */
package com.pelneza.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.pelneza.stubs.VoiceEngine;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线神经语音：多说话人，引擎在工作线程加载，合成的 PCM 经 AudioTrack 播放。
 * 加载结束（成功或失败）后回调 onReady，由宿主交给 TtsRouter 播报。
 */
public class NeuralTts {

    private static final String TAG = "PelneZa/TTS";
    /** 模型描述在 assets 里的位置，可由系统属性改指。 */
    private static final String MODEL_ASSET = "tts/model.txt";
    /**
     * The size of each AudioTrack write, and also the lower bound for the track buffer.
     */
    private static final int CHUNK_BYTES = 8192;

    private final Events events;
    /** 加载与合成共用一条线程：先加载完才会合成。 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Stays null until loading succeeds, and stays null for good if loading fails.
     */
    private volatile VoiceEngine engine;
    private volatile String lastError;
    private volatile int speaker;
    private volatile float speed = 1f;
    /** stop 时加一，进行中的合成看到变化就停。 */
    private volatile int generation;
    /**
     * Only read and incremented inside synchronized(this) in speak.
     */
    private int seq;

    public NeuralTts(final Context ctx, Events events, final Runnable onReady) {
        this.events = events;
        // A system property can point the loader at another asset; otherwise the default path is
        // used.
        final String model = System.getProperty("pelneza.tts.model", MODEL_ASSET);
        worker.execute(new Runnable() { @Override public void run() {
            try (InputStream in = ctx.getAssets().open(model)) {
                engine = new VoiceEngine(in);
                Log.i(TAG, "离线语音已加载：" + engine.numSpeakers() + " 个音色");
            } catch (Throwable t) {
                // The failure text is kept for lastError and for later NOT_READY errors.
                lastError = "离线语音加载失败（" + t.getClass().getSimpleName() + ": " + t.getMessage() + "）";
                Log.w(TAG, lastError);
            }
            // onReady runs after success or failure alike, on the worker thread.
            if (onReady != null) onReady.run();
        }});
    }

    public boolean isReady() { return engine != null; }

    /** 没准备好的原因；正常或仍在加载时为 null。 */
    public String lastError() { return lastError; }

    public int numVoices() {
        VoiceEngine e = engine;
        return e == null ? 0 : e.numSpeakers();
    }

    public int speaker() { return speaker; }

    /** 超出音色范围的编号按 0 处理。 */
    public void setSpeaker(int sid) {
        int n = numVoices();
        // With 4 voices, sid 4 or -1 becomes 0. While the engine is not loaded (n = 0), any
        // non-negative id is kept as given.
        speaker = sid < 0 || (n > 0 && sid >= n) ? 0 : sid;
    }

    /**
     * Zero or negative speeds fall back to 1.
     */
    public void setSpeed(float speed) { this.speed = speed > 0 ? speed : 1f; }

    /** [{"name":"n:<sid>","label":…}]。 */
    public String voicesJson() {
        JSONArray arr = new JSONArray();
        try {
            // Produces names "n:0", "n:1", … with labels counting from 1. An unloaded engine
            // yields "[]".
            for (int i = 0; i < numVoices(); i++) {
                arr.put(new JSONObject().put("name", "n:" + i).put("label", "离线音色 " + (i + 1)));
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    public void speak(final String text) {
        final String id;
        synchronized (this) { id = "n-" + (++seq); }
        // The generation is captured now, so a stop between this call and the worker reaching it
        // skips the utterance.
        final int gen = generation;
        worker.execute(new Runnable() { @Override public void run() { play(id, text == null ? "" : text, gen); } });
    }

    /**
     * Does not interrupt engine.generate. A playing utterance stops at its next chunk boundary,
     * and queued ones return on arrival without emitting any event.
     */
    public void stop() { generation++; }

    private void play(String id, String text, int gen) {
        VoiceEngine e = engine;
        // The engine is checked before the generation, so a missing engine reports NOT_READY even
        // for a request already stopped.
        if (e == null) {
            events.emit(Events.TYPE_TTS_ERROR, id, "NOT_READY", lastError == null ? "离线语音还在准备中" : lastError);
            return;
        }
        // An utterance cancelled before it starts emits nothing, not even a start event.
        if (gen != generation) return;
        events.emit(Events.TYPE_TTS_START, id);
        AudioTrack track = null;
        try {
            byte[] pcm = e.generate(text, speaker, speed);
            int min = AudioTrack.getMinBufferSize(e.sampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, e.sampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK_BYTES), AudioTrack.MODE_STREAM);
            track.play();
            // The generation is re-checked before every chunk. After a stop the loop exits early
            // and still falls through to TYPE_TTS_DONE, not an error.
            for (int off = 0; off < pcm.length && gen == generation; ) {
                int n = track.write(pcm, off, Math.min(CHUNK_BYTES, pcm.length - off));
                // A write returning zero or a negative error code would never advance off, so it
                // is treated as a synthesis failure.
                if (n <= 0) throw new IllegalStateException("AudioTrack.write=" + n);
                off += n;
            }
            events.emit(Events.TYPE_TTS_DONE, id);
        } catch (Throwable t) {
            Log.w(TAG, "离线合成失败：" + t);
            events.emit(Events.TYPE_TTS_ERROR, id, "SYNTH_FAILED", String.valueOf(t.getMessage()));
        } finally {
            if (track != null) {
                // stop can throw on a track that never started, so it is guarded; release always
                // follows.
                try { track.stop(); } catch (Throwable ignored) {}
                track.release();
            }
        }
    }
}
