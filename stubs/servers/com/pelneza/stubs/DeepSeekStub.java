/*
 * Stand-in for the DeepSeek chat-completions API (POST /chat/completions) on loopback. It is not a
 * language model: the reply is the last user message echoed back ("Echo: ..."), streamed as SSE
 * chunks or answered whole, with the API's error bodies for a bad key (401) or a bad request (400).
 */
package com.pelneza.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the Bearer key, then parses the messages; it either streams the echo as four-character
 * SSE pieces 30 ms apart, ending with a stop chunk and [DONE], or answers one completion object.
 */
public final class DeepSeekStub extends StubServer {
    private static final int PIECE = 4;
    private static final long PIECE_DELAY_MS = 30;

    private final Set<String> keys;

    /** Starts at once; keys are the API keys it accepts. */
    public DeepSeekStub(String... keys) throws IOException {
        this.keys = new HashSet<>(Arrays.asList(keys));
        route("/chat/completions", this::handle);
        start();
    }

    public String endpoint() { return url("/chat/completions"); }

    private void handle(HttpExchange ex) throws Exception {
        if (!keys.contains(bearer(ex))) {
            error(ex, 401, "Authentication Fails, Your api key is invalid", "authentication_error");
            return;
        }
        JSONObject req;
        JSONArray messages;
        try {
            req = new JSONObject(body(ex));
            messages = req.getJSONArray("messages");
        } catch (Exception e) {
            error(ex, 400, "Invalid request: " + e.getMessage(), "invalid_request_error");
            return;
        }
        String prompt = "";
        int promptTokens = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String content = m.optString("content");
            // Usage here counts the characters of every message, not tokens as the real API does,
            // so these numbers will not match DeepSeek's.
            promptTokens += content.length();
            if ("user".equals(m.optString("role"))) prompt = content;
        }
        String reply = "Echo: " + prompt;
        String model = req.optString("model");
        if (req.optBoolean("stream")) {
            stream(ex, reply, model);
            return;
        }
        JSONObject msg = new JSONObject().put("role", "assistant").put("content", reply);
        JSONObject out = new JSONObject().put("object", "chat.completion").put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", msg).put("finish_reason", "stop")))
                .put("usage", new JSONObject().put("prompt_tokens", promptTokens)
                        .put("completion_tokens", reply.length())
                        .put("total_tokens", promptTokens + reply.length()));
        json(ex, 200, out.toString());
    }

    private static void stream(HttpExchange ex, String reply, String model) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            for (int i = 0; i < reply.length(); i += PIECE) {
                String piece = reply.substring(i, Math.min(reply.length(), i + PIECE));
                send(os, chunk(model, new JSONObject().put("content", piece), null));
                try { Thread.sleep(PIECE_DELAY_MS); } catch (InterruptedException e) { return; }
            }
            send(os, chunk(model, new JSONObject(), "stop"));
            send(os, "[DONE]");
        } catch (IOException closedByClient) {
            // the app aborted the stream
        }
    }

    private static String chunk(String model, JSONObject delta, String finish) throws Exception {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
                .put("finish_reason", finish == null ? JSONObject.NULL : finish);
        return new JSONObject().put("object", "chat.completion.chunk").put("model", model)
                .put("choices", new JSONArray().put(choice)).toString();
    }

    private static void send(OutputStream os, String data) throws IOException {
        os.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static void error(HttpExchange ex, int status, String message, String type) throws Exception {
        json(ex, status, new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", type)).toString());
    }
}
