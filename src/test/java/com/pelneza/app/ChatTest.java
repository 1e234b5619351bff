/*
 * Chat tests against the loopback chat stub. Streamed deltas join into the stub's echo reply, a
 * single-shot call gives one delta then done, and abort ends a stream with llm_abort only. The
 * connection test reports the reply, masked key and model, and also an HTTP 401 for a wrong key. A
 * missing key and a server error each surface as llm_error.
 */
package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatTest extends AppTest {

    /**
     * The content holds a comma and escaped quotes, so the echoed reply checks escaping in both
     * directions.
     */
    private static final String MESSAGES = "[{\"role\":\"user\",\"content\":\"你好, \\\"world\\\"\"}]";

    @Test public void chatStreamsDeltasThenDone() {
        // The spaces around the key are expected to be ignored.
        bridge.setPref("apiKey", "  " + KEY + " ");
        bridge.chat(MESSAGES, "r1");
        StringBuilder joined = new StringBuilder();
        int deltas = 0;
        JSONArray e;
        // Consumes deltas until the first llm_done; e then holds that done event.
        while ((e = await("llm_delta", "llm_done")).optString(0).equals("llm_delta")) {
            assertEquals("r1", e.optString(1));
            joined.append(e.optString(2));
            deltas++;
        }
        assertTrue(deltas > 1);
        assertEquals("Echo: 你好, \"world\"", joined.toString());
        // The done event carries the full text, equal to the joined deltas.
        assertEquals(joined.toString(), e.optString(2));
    }

    @Test public void chatOnceGivesOneDeltaAndDone() {
        bridge.setPref("apiKey", KEY);
        bridge.chatOnce(MESSAGES, "r2");
        assertEquals("Echo: 你好, \"world\"", await("llm_delta").optString(2));
        assertEquals("Echo: 你好, \"world\"", await("llm_done").optString(2));
    }

    @Test public void abortEndsStreamWithLlmAbort() {
        bridge.setPref("apiKey", KEY);
        StringBuilder longText = new StringBuilder();
        // Sixty words make the stream long enough to abort partway through.
        for (int i = 0; i < 60; i++) longText.append("word ");
        bridge.chat("[{\"role\":\"user\",\"content\":\"" + longText + "\"}]", "r3");
        await("llm_delta");
        bridge.abort("r3");
        JSONArray end = await("llm_abort");
        assertEquals("r3", end.optString(1));
        // After a 200 ms wait, no llm_done or llm_error may follow the abort.
        sleep(200);
        for (JSONArray e : events()) assertTrue(e.toString(), !e.optString(0).equals("llm_done") && !e.optString(0).equals("llm_error"));
    }

    @Test public void testConnectionReportsReplyAndMaskedKey() throws Exception {
        bridge.setPref("apiKey", KEY);
        bridge.testConnection("t1", "", "");
        JSONObject ok = new JSONObject(await("llm_test").optString(2));
        assertTrue(ok.getBoolean("ok"));
        assertEquals("Echo: Reply with the single word: OK", ok.getString("reply"));
        // The mask keeps the first five and last four characters of "sk-test-key-0123456789",
        // giving "sk-te…6789".
        assertEquals("sk-te…6789", ok.getString("keyTail"));
        assertEquals(Events.MODEL_ID, ok.getString("model"));

        // The second argument supplies a key for this test; the stub rejects it with HTTP 401.
        bridge.testConnection("t2", "sk-wrong-key-000", "");
        JSONObject bad = new JSONObject(await("llm_test").optString(2));
        assertEquals("HTTP_401", bad.getString("code"));
    }

    @Test public void noKeyFailsWithoutRequest() {
        // No apiKey is stored in this fresh launch, so NO_KEY is expected.
        bridge.chat(MESSAGES, "r4");
        JSONArray e = await("llm_error");
        assertEquals("r4", e.optString(1));
        assertEquals("NO_KEY", e.optString(2));
    }

    @Test public void serverErrorTextReachesLlmError() {
        bridge.setPref("apiKey", KEY);
        // The messages argument is an object rather than an array. The stub answers 400, and the
        // error text is expected to end with the error type in parentheses.
        bridge.chat("{\"not\":\"an array\"}", "r5");
        JSONArray e = await("llm_error");
        assertEquals("HTTP_400", e.optString(2));
        assertTrue(e.optString(3), e.optString(3).endsWith("(invalid_request_error)"));
    }
}
