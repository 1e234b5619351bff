/*
 * Drives speech-to-text through the bridge under Robolectric. The cloud engine records what the
 * shadow microphone hears and reports stt_debug, stt_retry, stt_final and stt_error events, while
 * the system engine forwards callbacks triggered on the shadow SpeechRecognizer. say() sets what
 * the microphone hears, record() runs one start-stop cycle and returns its outcome, and
 * startSystemEngine() registers a recognition service before relaunching. Each test begins with
 * RECORD_AUDIO granted.
 */
package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class SpeechTest extends AppTest {

    /**
     * Runs before every test so the permission check passes; noTokenOrNoPermissionRecordsNothing
     * revokes it to reach the refusal branch.
     */
    @Before public void microphone() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test public void cloudEngineTurnsSpeechIntoFinalText() throws Exception {
        say("hello pelneza");
        bridge.sttSetDebug(true);
        bridge.sttSetDoubaoToken(TOKEN);
        assertTrue(bridge.sttAvailable() && bridge.sttDoubaoReady());
        JSONArray fin = record("s1");
        // A final event is type, session id, text and a fourth slot that stays empty on success.
        assertEquals("[\"stt_final\",\"s1\",\"hello pelneza\",\"\"]", fin.toString());
        String phases = "";
        for (JSONArray e : events()) {
            // Each stt_debug carries a JSON object as its third element; its phase fields must
            // arrive in the order rec, req, resp, final.
            if (e.optString(0).equals("stt_debug")) phases += new JSONObject(e.optString(2)).optString("phase") + " ";
        }
        assertEquals("rec req resp final ", phases);
        bridge.sttPlayLast();
        while (!await("stt_debug").optString(2).contains("\"play\"")) continue;
        bridge.sttSetDebug(false);
    }

    @Test public void serverErrorIsRetriedOnce() {
        say("retry me");
        bridge.sttSetDoubaoToken(TOKEN);
        // The next speech request fails with HTTP 503; the engine retries once, names the status
        // in stt_retry's fourth element, and the retry still yields the text.
        SPEECH.failNext(503);
        JSONArray fin = record("s2");
        assertEquals("DOUBAO_HTTP_503", await("stt_retry").optString(3));
        assertEquals("retry me", fin.optString(2));
    }

    @Test public void unknownTokenIsRefused() {
        say("who am i");
        bridge.sttSetDoubaoToken("expired-token");
        // A token the speech service does not accept ends the session with DOUBAO_UNAUTH in the
        // text slot of the error.
        assertEquals("DOUBAO_UNAUTH", record("s3").optString(2));
    }

    @Test public void emptyRecordingMarksCloudEngineUnavailable() {
        say(null);
        bridge.sttSetDoubaoToken(TOKEN);
        // A microphone that yields no samples gives DOUBAO_BAD_AUDIO, and from then on a new start
        // is refused with STT_UNAVAILABLE and a message asking to try again later.
        assertEquals("DOUBAO_BAD_AUDIO", record("s8").optString(2));
        bridge.startListening("s9");
        JSONArray e = await("stt_error");
        assertEquals("STT_UNAVAILABLE", e.optString(2));
        assertEquals("语音识别不可用，请稍后再试", e.optString(3));
    }

    @Test public void noTokenOrNoPermissionRecordsNothing() {
        // Without a token the cloud engine refuses at once; with a token but no microphone
        // permission it reports NO_PERMISSION. Neither case reaches stt_ready.
        bridge.startListening("s4");
        assertEquals("STT_UNAVAILABLE", await("stt_error").optString(2));
        bridge.sttSetDoubaoToken(TOKEN);
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startListening("s5");
        assertEquals("NO_PERMISSION", await("stt_error").optString(2));
        for (JSONArray e : events()) assertFalse(e.optString(0).equals("stt_ready"));
    }

    @Test public void systemEngineJoinsRoundsIntoOneFinal() {
        startSystemEngine("s6");
        recognizer().triggerOnReadyForSpeech(new Bundle());
        await("stt_ready");
        recognizer().triggerOnPartialResults(results("hello"));
        assertEquals("hello", await("stt_partial").optString(2));
        // Each onResults round is joined to the text so far with a space. Idling the main looper
        // lets the engine listen again between rounds, and only the round after stopListening
        // produces the single stt_final.
        recognizer().triggerOnResults(results("hello world"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        recognizer().triggerOnResults(results("again"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        bridge.stopListening();
        recognizer().triggerOnResults(results("and done"));
        assertEquals("hello world again and done", await("stt_final").optString(2));
        // Five more seconds of looper time must not produce a second final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int finals = 0;
        for (JSONArray e : events()) if (e.optString(0).equals("stt_final")) finals++;
        assertEquals(1, finals);
    }

    @Test public void freshRecognizerFailingAtOnceIsReplaced() {
        startSystemEngine("s10");
        recognizer().triggerOnResults(results("hello"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the first result the engine makes a new recognizer for the next round;
        // ERROR_RECOGNIZER_BUSY from that fresh one gets it replaced, and the text heard earlier
        // is kept.
        SpeechRecognizer fresh = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(fresh != ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        bridge.stopListening();
        recognizer().triggerOnResults(results("again"));
        assertEquals("hello again", await("stt_final").optString(2));
    }

    @Test public void systemEngineWithoutRecognizerIsUnavailable() {
        // No RecognitionService is registered here, so starting reports UNAVAILABLE, a code
        // distinct from the cloud engine's STT_UNAVAILABLE.
        bridge.sttSetEngine("cloud");
        bridge.startListening("s7");
        assertEquals("UNAVAILABLE", await("stt_error").optString(2));
    }

    /** Registers a system recognizer, relaunches, picks the system engine and starts listening. */
    private void startSystemEngine(String id) {
        // A ResolveInfo answering RecognitionService.SERVICE_INTERFACE makes the package manager
        // list a recognition service, which the app sees after relaunch.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recognizer";
        ri.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        relaunch();
        bridge.sttSetEngine("cloud");
        assertTrue(bridge.sttAvailable());
        bridge.startListening(id);
    }

    /** Records through the microphone for half a second, then stops and waits for the outcome. */
    private JSONArray record(String id) {
        bridge.startListening(id);
        await("stt_ready");
        // The short real sleep lets capture reads run, since each read sleeps 10 ms; idling the
        // main looper 500 ms then runs main-thread work before stopping.
        sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bridge.stopListening();
        // Returns whichever outcome event arrives, stt_final on success or stt_error on failure.
        return await("stt_final", "stt_error");
    }

    /** The microphone hears these words as their UTF-8 bytes, then silence; null: it hears nothing. */
    private static void say(String words) {
        final byte[] utf8 = words == null ? null : words.getBytes(StandardCharsets.UTF_8);
        // Rounds the byte count up to even, padding with a zero byte, so bytes pair into 16-bit
        // samples; e.g. the 13 bytes of hello pelneza become 14, and (13 + 1) & ~1 = 14.
        final byte[] b = utf8 == null ? null : Arrays.copyOf(utf8, utf8.length + 1 & ~1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Bytes consumed so far across reads; it advances by two per sample.
            int pos;
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                sleep(10);
                // A null source reports zero samples read, which the app treats as an empty
                // recording.
                if (b == null) return 0;
                for (int i = 0; i < size; i++, pos += 2) {
                    // Little-endian: the even byte is the low half and the odd byte,
                    // sign-extended, the high half. Past the end it writes silence but still
                    // reports a full read.
                    buf[off + i] = pos < b.length ? (short) (b[pos] & 0xff | b[pos + 1] << 8) : 0;
                }
                return size;
            }
        });
    }

    private static ShadowSpeechRecognizer recognizer() {
        // The latest created recognizer, so once the engine replaces its recognizer the triggers
        // reach the new one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        // One candidate text under RESULTS_RECOGNITION, the key a recognition listener's results
        // bundle uses.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }
}
