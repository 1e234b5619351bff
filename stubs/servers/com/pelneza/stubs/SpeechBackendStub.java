/*
 * Stand-in for the speech backend the app reaches with its login token: POST /asr (cloud speech
 * recognition) and POST /tts-usage (read-aloud metering), on loopback. Its recognizer is plain:
 * the text is the PCM's bytes read as UTF-8, trailing zero bytes (silence) dropped. It keeps the
 * metering reports it got, and can be told to fail the next request with a 5xx.
 */
package com.pelneza.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class SpeechBackendStub extends StubServer {
    private final Set<String> tokens;
    private volatile int failNext;
    /** Each metering report as received, with its "token" added. */
    public final List<JSONObject> meterReports = Collections.synchronizedList(new ArrayList<>());

    /** Starts at once; tokens are the login tokens it accepts. */
    public SpeechBackendStub(String... tokens) throws IOException {
        this.tokens = new HashSet<>(Arrays.asList(tokens));
        route("/asr", this::asr);
        route("/tts-usage", this::meter);
        start();
    }

    public String asrEndpoint() { return url("/asr"); }

    public String meterEndpoint() { return url("/tts-usage"); }

    /** The next request answers this HTTP status. */
    public void failNext(int status) { failNext = status; }

    private boolean refused(HttpExchange ex) throws IOException {
        int fail = failNext;
        if (fail != 0) {
            failNext = 0;
            json(ex, fail, "{\"ok\":false,\"code\":\"SERVER\",\"error\":\"stand-in told to fail\"}");
            return true;
        }
        if (!tokens.contains(bearer(ex))) {
            json(ex, 200, "{\"ok\":false,\"code\":\"UNAUTH\",\"error\":\"登录已失效，请重新登录\"}");
            return true;
        }
        return false;
    }

    private void asr(HttpExchange ex) throws Exception {
        if (refused(ex)) return;
        byte[] pcm;
        try {
            pcm = Base64.getDecoder().decode(new JSONObject(body(ex)).getString("audio"));
        } catch (Exception e) {
            pcm = new byte[0];
        }
        if (pcm.length == 0) {
            json(ex, 200, "{\"ok\":false,\"code\":\"BAD_AUDIO\",\"error\":\"没有可识别的音频\"}");
            return;
        }
        int end = pcm.length;
        while (end > 0 && pcm[end - 1] == 0) end--;
        String text = new String(pcm, 0, end, StandardCharsets.UTF_8);
        json(ex, 200, new JSONObject().put("ok", true).put("text", text).toString());
    }

    private void meter(HttpExchange ex) throws Exception {
        if (refused(ex)) return;
        String token = bearer(ex);
        meterReports.add(new JSONObject(body(ex)).put("token", token));
        json(ex, 200, "{\"ok\":true}");
    }
}
