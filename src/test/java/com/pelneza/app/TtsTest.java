/*
 * Checks text-to-speech through the bridge. The offline neural voice writes PCM to a shadow
 * AudioTrack, the system TextToSpeech engine is used when chosen or when the offline model fails
 * to load, and reading time is reported to SPEECH's meter on a page change. The speaker listener
 * counts written bytes and moves the shadow clock by their play time, so a faster rate shows as
 * fewer bytes. quiet() unregisters it after each test.
 */
package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class TtsTest extends AppTest {

    /** Bytes of PCM the offline voice wrote; playing them takes their length in time. */
    private final AtomicInteger played = new AtomicInteger();
    /**
     * When set, the listener calls stopSpeaking from inside the first write, so exactly one buffer
     * is played.
     */
    private volatile boolean stopOnWrite;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        played.addAndGet(data.length);
        // Advances the clock by the buffer's play time, at 32000 bytes per second; e.g. 8192 bytes
        // move it 8192 * 1000 / 32000 = 256 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(data.length * 1000L / 32000));
        if (stopOnWrite) bridge.stopSpeaking();
    };

    @After public void quiet() {
        // The listener is registered through a static call, so leaving it would carry this test's
        // counting into later tests.
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test public void offlineVoiceSpeaksWithChosenSpeaker() throws Exception {
        // tts_ready's second element is 1 once a voice is ready.
        assertEquals("1", await("tts_ready").optString(1));
        assertEquals("离线神经语音 · 4 个音色", bridge.ttsEngine());
        assertTrue(bridge.ttsOffline() && bridge.ttsReady());
        JSONArray voices = new JSONArray(bridge.ttsVoices());
        assertEquals(4, voices.length());
        // Voice names are n: followed by their index, here n:3 at index 3.
        assertEquals("n:3", voices.getJSONObject(3).getString("name"));
        bridge.setTtsVoice("n:2");
        assertEquals("n:2", bridge.ttsVoice());
        ShadowAudioTrack.addAudioDataListener(speaker);
        bridge.speak("你好世界");
        String id = await("tts_start").optString(1);
        // tts_start and tts_done carry the same utterance id.
        assertEquals(id, await("tts_done").optString(1));
        int normal = played.getAndSet(0);
        assertTrue(normal > 0);
        bridge.setSpeechRate(2.0);
        bridge.speak("你好世界");
        await("tts_done");
        // At rate 2.0 the same text gives half the bytes, within 64; e.g. 64000 bytes at normal
        // rate should become about 32000.
        assertEquals(normal / 2, played.get(), 64);
        stopOnWrite = true;
        played.set(0);
        bridge.speak("a much longer sentence that is cut short");
        await("tts_done");
        // Stopping during the first write leaves one buffer played, and the voice writes 8192
        // bytes per buffer.
        assertEquals(8192, played.get());
    }

    @Test public void systemVoiceSpeaksWhenChosen() {
        await("tts_ready");
        TextToSpeech tts = initSystemVoice();
        await("tts_ready");
        bridge.setTtsEngine("system");
        JSONArray ready = await("tts_ready");
        // An empty fourth element means no fallback reason is reported.
        assertEquals("", ready.optString(3));
        // The system voice's label must not contain 离线, a word in the offline voice's label.
        assertTrue(!bridge.ttsOffline() && !ready.optString(2).contains("离线"));
        bridge.setSpeechRate(1.5);
        bridge.setTtsPitch(0.8);
        bridge.speak("read this");
        assertEquals("read this", shadowOf(tts).getLastSpokenText());
        // mParams is read by reflection to see what reaches the engine: rate and pitch are scaled
        // by 100, so 1.5 becomes 150 and 0.8 becomes 80.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt("rate"));
        assertEquals(80, params.getInt("pitch"));
    }

    @Test public void failedOfflineVoiceFallsBackWithReason() {
        // The property points the model at an asset that does not exist; finally clears it so
        // later launches load the usual model even if relaunch throws.
        System.setProperty("pelneza.tts.model", "tts/missing.txt");
        try {
            relaunch();
        } finally {
            System.clearProperty("pelneza.tts.model");
        }
        assertTrue(await("tts_ready").optString(3).contains("离线语音加载失败"));
        // A router with null engines must accept speak without throwing.
        new TtsRouter(new Events(activity), null, null).speak("no engine at all: nothing is said");
        TextToSpeech tts = initSystemVoice();
        await("tts_ready");
        // Asking for neural while it has failed keeps the system voice and reports a reason that
        // starts with the load failure's exception name.
        bridge.setTtsEngine("neural");
        JSONArray ready = await("tts_ready");
        assertEquals("1", ready.optString(1));
        assertTrue(ready.optString(3), ready.optString(3).startsWith("已回退系统语音：离线语音加载失败（FileNotFoundException"));
        bridge.speak("still heard");
        assertEquals("still heard", shadowOf(tts).getLastSpokenText());
    }

    @Test public void readingTimeIsReportedOnPageChange() throws Exception {
        await("tts_ready");
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Only reports added during this test are counted.
        int before = SPEECH.meterReports.size();
        bridge.speak("twenty characters!!");
        await("tts_done");
        bridge.pageChange("https://localhost:8443/other.html");
        sleep(300);
        // Without a speech token a page change sends no report.
        assertEquals("no token, no report", before, SPEECH.meterReports.size());

        bridge.sttSetDoubaoToken(TOKEN);
        bridge.speak("twenty characters!!");
        await("tts_done");
        bridge.pageChange("https://localhost:8443/index.html");
        long end = System.currentTimeMillis() + 5000;
        while (SPEECH.meterReports.size() == before && System.currentTimeMillis() < end) sleep(10);
        assertEquals(before + 1, SPEECH.meterReports.size());
        JSONObject report = SPEECH.meterReports.get(before);
        assertEquals(TOKEN, report.getString("token"));
        // seconds is the reading time accumulated from this one utterance.
        assertEquals(3, report.getInt("seconds"));
        bridge.pageChange("https://localhost:8443/index.html");
        sleep(300);
        // The count restarts after each report, so a second page change with nothing spoken sends
        // nothing.
        assertEquals("counting starts afresh", before + 1, SPEECH.meterReports.size());
    }

    /** The system TextToSpeech engine finishes its start-up. */
    private static TextToSpeech initSystemVoice() {
        // The latest shadow TextToSpeech is the app's system engine; calling its init listener
        // with SUCCESS ends start-up, after which the app sends another tts_ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }
}
