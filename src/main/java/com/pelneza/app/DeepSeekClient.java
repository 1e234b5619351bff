/*
 * Sends chat completion requests to an HTTP endpoint on background daemon threads and reports the
 * results through the Events callback as named events keyed by a request id. chatStream and
 * chatOnce go through request and call, which build a JSON payload, retry at most once on 429,
 * 5xx, network failures or empty replies, and emit llm_delta, llm_done, llm_error or llm_abort.
 * testConnection runs a separate ping that reports its outcome as llm_test events. Cancellation
 * works through shared concurrent maps: abort flags the id in cancelled and disconnects the
 * connection held in active, while running lists live workers so abortAll can reach them even
 * between attempts.
 */
package com.pelneza.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** DeepSeek Chat Completions client with SSE streaming + cancellation. */
public class DeepSeekClient {
    /**
     * The endpoint is read once, at class load. A pelneza.deepseek.endpoint system property set
     * before then replaces the default URL for every request, including the ping.
     */
    private static final String ENDPOINT =
            System.getProperty("pelneza.deepseek.endpoint", "https://api.deepseek.com/chat/completions");
    private static final int CONNECT_TIMEOUT_MS = 30000;
    /**
     * The read timeout bounds each blocking read, so on a stream it limits the gap between SSE
     * lines rather than the length of the whole reply. When it expires, a SocketTimeoutException
     * is thrown and the request is classified as TIMEOUT.
     */
    private static final int READ_TIMEOUT_MS = 120000;
    /**
     * Sent as max_tokens for chat calls only; the ping uses its own budget of 64.
     */
    private static final int MAX_TOKENS_DIALOGUE = 1000;
    // Request fragment that disables the model's thinking mode.
    private static final String THINKING_OFF = ",\"thinking\":{\"type\":\"disabled\"}";

    // Retry budget and backoff bounds for transient failures (429 / 5xx / network).
    private static final int MAX_ATTEMPTS = 2;
    /**
     * Fixed wait between attempts after network errors and empty replies. It is also the fallback
     * wait for HTTP retries when no usable Retry-After header arrives.
     */
    private static final int BASE_BACKOFF_MS = 1000;
    /**
     * Upper bound on any wait. It is applied inside backoffMs, in whole seconds, and again by the
     * callers.
     */
    private static final int MAX_BACKOFF_MS = 5000;

    /**
     * Supplies the API key and model for each call and receives every emitted event. Its methods
     * are called from worker threads, not from the caller's thread.
     */
    private final Events events;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Ids flagged by abort. Workers poll this map before each attempt and before handling each SSE
     * line. The streaming path removes the flag when it reports llm_abort.
     */
    private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();
    /**
     * Holds the connection of the attempt now in flight for each id, so abort can disconnect it
     * from another thread. call puts the connection here when it opens it and removes it in its
     * finally block.
     */
    private final Map<String, HttpURLConnection> active = new ConcurrentHashMap<>();
    /** Every request whose worker is still running, also while it sleeps between attempts. */
    private final Map<String, Boolean> running = new ConcurrentHashMap<>();

    public DeepSeekClient(Events events) {
        this.events = events;
    }

    /** Streaming call. */
    public void chatStream(final String reqId, final String messagesJson) {
        // Returns at once. Results arrive on a worker thread as one llm_delta per piece of text,
        // followed by llm_done, llm_error or llm_abort.
        request(reqId, messagesJson, true);
    }

    /** One-shot, non-streamed call. */
    public void chatOnce(final String reqId, final String messagesJson) {
        // Returns at once. On success the whole reply is emitted as a single llm_delta, followed
        // by llm_done with the same text.
        request(reqId, messagesJson, false);
    }

    /** Cancel a request. */
    public void abort(String reqId) {
        // The flag is set before disconnecting, so a read that fails because of the disconnect is
        // treated as a cancellation rather than a network error. If no connection is active, for
        // example between attempts, the flag alone stops the worker at its next check.
        cancelled.put(reqId, Boolean.TRUE);
        HttpURLConnection c = active.get(reqId);
        if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
    }

    public void abortAll() {
        // Iterates running rather than active, so workers sleeping between attempts are flagged
        // too. The concurrent map tolerates keys being removed during the iteration.
        for (String id : running.keySet()) abort(id);
        active.clear();
    }

    /**
     * Connectivity self-test. Fires ONE minimal, non-streamed completion and
     * reports back a single "llm_test" event: HTTP status + a real (tiny) reply,
     * or a classified failure (NO_KEY / DNS / CONNECT / TIMEOUT / SSL / HTTP /
     * NETWORK / EXCEPTION). Empty overrides fall back to the configured key/model.
     */
    public void testConnection(final String reqId,
                               final String apiKeyOverride, final String modelOverride) {
        // ping runs off the caller's thread, and anything it throws becomes an EXCEPTION llm_test
        // failure. The ping is never entered in running or active, so abort and abortAll do not
        // reach it.
        Thread t = new Thread(new Runnable() { public void run() {
            try { ping(reqId, apiKeyOverride, modelOverride); }
            catch (Throwable e) { fail(reqId, 0, 0, "EXCEPTION", String.valueOf(e.getMessage())); }
        }}, "deepseek-ping-" + reqId);
        // Daemon threads do not keep the JVM from exiting while a request is pending.
        t.setDaemon(true);
        t.start();
    }

    private void ping(String reqId, String keyOv, String modelOv) {
        // An override wins when it is non-blank after trimming. For example, an override of "  "
        // with a configured key "k" yields "k".
        String apiKey = firstNonEmpty(keyOv, events.apiKey());
        String model = firstNonEmpty(modelOv, events.model());
        // apiKey cannot be null here, because firstNonEmpty returns "" for null inputs.
        if (apiKey.isEmpty()) {
            fail(reqId, 0, 0, "NO_KEY", "请先填写 DeepSeek API Key");
            return;
        }
        // stream=false, tiny budget, thinking disabled.
        String payload = "{\"model\":" + Js.q(model)
                + ",\"messages\":[{\"role\":\"user\",\"content\":\"Reply with the single word: OK\"}]"
                + ",\"stream\":false,\"temperature\":0"
                + THINKING_OFF + ",\"max_tokens\":64}";

        // At most two attempts are made, and every branch on the final attempt emits a result and
        // returns.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // t0 is reset on each attempt, so the reported ms covers only the last attempt.
            long t0 = System.currentTimeMillis();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ENDPOINT);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "PelneZa/1.0 Android");
                byte[] body = payload.getBytes(UTF8);
                // The length is the UTF-8 byte count, not the string length, so non-ASCII text
                // still matches the Content-Length that is sent.
                conn.setFixedLengthStreamingMode(body.length);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                os.write(body); os.flush(); os.close();

                int code = conn.getResponseCode();
                long ms = System.currentTimeMillis() - t0;
                if (code == 200) {
                    // A body that is not valid JSON throws here and lands in the Throwable catch.
                    // There it is retried once and then reported as NETWORK.
                    String resp = readAll(conn.getInputStream());
                    JSONObject root = new JSONObject(resp);
                    JSONArray choices = root.optJSONArray("choices");
                    String reply = "", finish = "";
                    if (choices != null && choices.length() > 0) {
                        JSONObject ch = choices.optJSONObject(0);
                        if (ch != null) {
                            finish = optText(ch, "finish_reason");
                            JSONObject msg = ch.optJSONObject("message");
                            reply = optText(msg, "content");
                        }
                    }
                    // The model name reported by the server is preferred; the requested name is
                    // shown only when the response carries none.
                    String realModel = optText(root, "model");
                    JSONObject usage = root.optJSONObject("usage");
                    JSONObject det = usage == null ? null
                            : usage.optJSONObject("completion_tokens_details");
                    // Reads usage.completion_tokens_details.reasoning_tokens; a missing object at
                    // any level yields 0.
                    int reasoning = det == null ? 0 : det.optInt("reasoning_tokens", 0);
                    JSONObject ok = new JSONObject();
                    ok.put("ok", true);
                    ok.put("ms", ms);
                    ok.put("http", code);
                    ok.put("model", realModel.isEmpty() ? model : realModel);
                    ok.put("reply", reply.trim());
                    ok.put("finish", finish);
                    ok.put("prompt_tokens", usage == null ? 0 : usage.optInt("prompt_tokens", 0));
                    ok.put("completion_tokens", usage == null ? 0 : usage.optInt("completion_tokens", 0));
                    // Reasoning tokens reported by the API, 0 when none were used.
                    ok.put("reasoning_tokens", reasoning);
                    ok.put("keyTail", Events.maskKey(apiKey));
                    events.emit("llm_test", reqId, ok.toString());
                    return;
                }
                // Non-200: transient → backoff and retry; else fail with detail.
                if ((code == 429 || code >= 500) && attempt < MAX_ATTEMPTS) {
                    long wait = backoffMs(conn, BASE_BACKOFF_MS);
                    Log.i("PelneZa/DeepSeek", "retry ping " + reqId + " attempt " + attempt
                            + " reason=HTTP_" + code + " wait=" + wait);
                    sleepQuietly(Math.min(wait, MAX_BACKOFF_MS));
                    continue;
                }
                // The error stream may be null. In that case readAll yields "" and humanError
                // substitutes its fixed message.
                String err = humanError(readAll(conn.getErrorStream()));
                fail(reqId, ms, code, "HTTP_" + code, err);
                return;
            } catch (SocketTimeoutException e) {
                if (attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry ping " + reqId + " attempt " + attempt + " reason=TIMEOUT");
                    sleepQuietly(BASE_BACKOFF_MS);
                } else {
                    fail(reqId, System.currentTimeMillis() - t0, 0,
                            "TIMEOUT", "连接 api.deepseek.com 超时（网络较慢或被限流）");
                    return;
                }
            } catch (UnknownHostException e) {
                if (attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry ping " + reqId + " attempt " + attempt + " reason=DNS");
                    sleepQuietly(BASE_BACKOFF_MS);
                } else {
                    fail(reqId, System.currentTimeMillis() - t0, 0,
                            "DNS", "无法解析 api.deepseek.com 这个域名");
                    return;
                }
            } catch (ConnectException e) {
                if (attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry ping " + reqId + " attempt " + attempt + " reason=CONNECT");
                    sleepQuietly(BASE_BACKOFF_MS);
                } else {
                    fail(reqId, System.currentTimeMillis() - t0, 0,
                            "CONNECT", "连接被拒绝或中断");
                    return;
                }
            } catch (SSLException e) {
                if (attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry ping " + reqId + " attempt " + attempt + " reason=SSL");
                    sleepQuietly(BASE_BACKOFF_MS);
                } else {
                    fail(reqId, System.currentTimeMillis() - t0, 0,
                            "SSL", "HTTPS 握手失败：" + e.getMessage());
                    return;
                }
            } catch (Throwable e) {
                if (attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry ping " + reqId + " attempt " + attempt + " reason=NETWORK");
                    sleepQuietly(BASE_BACKOFF_MS);
                } else {
                    fail(reqId, System.currentTimeMillis() - t0, 0,
                            "NETWORK", String.valueOf(e.getMessage()));
                    return;
                }
            } finally {
                // Runs after every attempt, including those that retry, so each retry opens a
                // fresh connection.
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Failures share the llm_test event with successes and are told apart by ok=false. ms is
     * clamped to zero if the clock stepped back. Exceptions thrown while building or emitting are
     * swallowed, so a failure report never throws into the ping thread.
     */
    private void fail(String reqId, long ms, int http, String code, String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("ms", ms < 0 ? 0 : ms);
            o.put("http", http);
            o.put("code", code);
            o.put("error", error == null ? "" : error);
            events.emit("llm_test", reqId, o.toString());
        } catch (Throwable ignore) {}
    }

    private static String firstNonEmpty(String a, String b) {
        return (a != null && !a.trim().isEmpty()) ? a.trim() : ((b == null) ? "" : b.trim());
    }

    private void request(final String reqId, final String messagesJson, final boolean stream) {
        // The id is registered before the thread starts, so an abortAll issued right after this
        // call already sees it. The worker's finally removes the id however call ends.
        running.put(reqId, Boolean.TRUE);
        Thread t = new Thread(new Runnable() { public void run() {
            try { call(reqId, messagesJson, stream); }
            catch (Throwable e) { events.emit("llm_error", reqId, "EXCEPTION", String.valueOf(e.getMessage())); }
            finally { running.remove(reqId); }
        }}, "deepseek-" + reqId);
        t.setDaemon(true);
        t.start();
    }

    private void call(String reqId, String messagesJson, boolean stream) throws Exception {
        String apiKey = events.apiKey();
        // events.apiKey must not return null here. A missing key ends the request at once, without
        // a retry.
        if (apiKey.isEmpty()) {
            events.emit("llm_error", reqId, "NO_KEY", "请先在设置里填写 DeepSeek API Key");
            return;
        }
        String model = events.model();
        // messagesJson is spliced in as raw text, so it must already be a valid JSON array of
        // messages. The stream flag prints as the literal true or false.
        String payload = "{\"model\":" + Js.q(model)
                + ",\"messages\":" + messagesJson
                + ",\"stream\":" + stream
                + ",\"temperature\":0.8"
                + THINKING_OFF
                + ",\"max_tokens\":" + MAX_TOKENS_DIALOGUE + "}";

        // Becomes 1 once any streamed token has been emitted; no retry after that.
        int streamed = 0;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // A cancellation seen before an attempt ends the worker without emitting any event.
            if (cancelled.containsKey(reqId)) return;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ENDPOINT);
                conn = (HttpURLConnection) url.openConnection();
                // Stored before connect, so abort can cut a connection that is still being
                // established or written.
                active.put(reqId, conn);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                conn.setRequestProperty("Accept", stream ? "text/event-stream" : "application/json");
                conn.setRequestProperty("User-Agent", "PelneZa/1.0 Android");
                byte[] body = payload.getBytes(UTF8);
                conn.setFixedLengthStreamingMode(body.length);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                os.write(body); os.flush(); os.close();

                int code = conn.getResponseCode();

                if (code == 200) {
                    if (stream) {
                        // Decodes the stream explicitly as UTF-8, regardless of the platform
                        // default charset.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF8));
                        StringBuilder full = new StringBuilder();
                        String line, finish = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                if (cancelled.containsKey(reqId)) break;
                                // In SSE framing, blank lines separate events and lines starting
                                // with ':' are comments. Other fields, such as event: or id:, are
                                // skipped by the next check. For "data: {...}", the five-character
                                // prefix is cut and the rest trimmed.
                                if (line.isEmpty() || line.charAt(0) == ':') continue;
                                if (!line.startsWith("data:")) continue;
                                String data = line.substring(5).trim();
                                // [DONE] ends the stream. A connection that closes without it ends
                                // the loop the same way, at end of input.
                                if ("[DONE]".equals(data)) break;
                                Chunk ch = parseChunk(data);
                                if (ch == null) continue;
                                // Each non-empty piece is forwarded immediately and sets streamed.
                                // After that, no later failure can trigger a retry, so text
                                // already shown is never sent twice.
                                if (ch.piece != null) { full.append(ch.piece); streamed = 1; events.emit("llm_delta", reqId, ch.piece, ""); }
                                if (ch.finish != null) finish = ch.finish;
                            }
                        } catch (IOException e) {
                            // abort disconnects the socket, which makes readLine throw. When the
                            // id is flagged, this counts as a normal stop. Otherwise the exception
                            // goes to the outer catches, where streamed decides whether a retry is
                            // still allowed.
                            if (!cancelled.containsKey(reqId)) throw e;
                        } finally {
                            try { reader.close(); } catch (Throwable ignore) {}
                        }
                        // remove both tests for the flag and clears it. llm_abort carries the
                        // number of characters received so far, for example "42".
                        if (cancelled.remove(reqId) != null) {
                            events.emit("llm_abort", reqId, String.valueOf(full.length())); return;
                        }
                        // Streamed fine but produced nothing: retry once, otherwise
                        // report the (empty) reply as done.
                        if (full.length() == 0) {
                            Log.i("PelneZa/DeepSeek", "empty reply " + reqId
                                    + " attempt " + attempt + " finish=" + (finish == null ? "null" : finish));
                            if (attempt < MAX_ATTEMPTS && !cancelled.containsKey(reqId)) {
                                Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=EMPTY");
                                sleepQuietly(BASE_BACKOFF_MS);
                                continue;
                            }
                        }
                        // Reached with text, or with an empty reply on the final attempt; in the
                        // second case llm_done carries "".
                        events.emit("llm_done", reqId, full.toString(), "");
                        return;
                    } else {
                        String resp = readAll(conn.getInputStream());
                        String content = "";
                        try {
                            JSONObject root = new JSONObject(resp);
                            JSONArray choices = root.optJSONArray("choices");
                            if (choices != null && choices.length() > 0) {
                                JSONObject ch = choices.optJSONObject(0);
                                JSONObject msg = ch == null ? null : ch.optJSONObject("message");
                                content = optText(msg, "content");
                            }
                        } catch (Throwable ignore) {}
                        if (content.isEmpty()) {
                            if (attempt < MAX_ATTEMPTS) {
                                Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=EMPTY");
                                sleepQuietly(BASE_BACKOFF_MS);
                                continue;
                            }
                            events.emit("llm_error", reqId, "EMPTY", "模型返回为空"); return;
                        }
                        // Emitting the whole text as one delta before done gives listeners the
                        // same event sequence as a streamed reply.
                        events.emit("llm_delta", reqId, content, "");
                        events.emit("llm_done", reqId, content, "");
                        return;
                    }
                }

                // Non-200: retry transient (HTTP 429 / 5xx) with backoff, else fail fast.
                // Never retry a turn that already emitted tokens (streamed guard).
                if ((code == 429 || code >= 500) && attempt < MAX_ATTEMPTS && streamed == 0) {
                    // The wait comes from backoffMs and is capped again at 5000 ms. For example, a
                    // 503 without Retry-After waits 1000 ms before the second attempt.
                    long wait = backoffMs(conn, BASE_BACKOFF_MS);
                    Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt
                            + " reason=HTTP_" + code + " wait=" + wait);
                    sleepQuietly(Math.min(wait, MAX_BACKOFF_MS));
                    continue;
                }
                String err = humanError(readAll(conn.getErrorStream()));
                // Only this HTTP path passes its message through Js.cut; the network-error paths
                // send their messages as they are.
                events.emit("llm_error", reqId, "HTTP_" + code, Js.cut(err, 300));
                return;
            } catch (SocketTimeoutException e) {
                if (streamed == 0 && attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=TIMEOUT");
                    sleepQuietly(BASE_BACKOFF_MS);
                    continue;
                }
                events.emit("llm_error", reqId, "TIMEOUT", "连接 DeepSeek 超时（网络较慢或被限流）"); return;
            } catch (UnknownHostException e) {
                if (streamed == 0 && attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=DNS");
                    sleepQuietly(BASE_BACKOFF_MS);
                    continue;
                }
                events.emit("llm_error", reqId, "DNS", "无法解析 api.deepseek.com 这个域名"); return;
            } catch (ConnectException e) {
                if (streamed == 0 && attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=CONNECT");
                    sleepQuietly(BASE_BACKOFF_MS);
                    continue;
                }
                events.emit("llm_error", reqId, "CONNECT", "连接被拒绝或中断"); return;
            } catch (SSLException e) {
                if (streamed == 0 && attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=SSL");
                    sleepQuietly(BASE_BACKOFF_MS);
                    continue;
                }
                events.emit("llm_error", reqId, "SSL", "HTTPS 握手失败：" + e.getMessage()); return;
            } catch (Throwable e) {
                if (streamed == 0 && attempt < MAX_ATTEMPTS) {
                    Log.i("PelneZa/DeepSeek", "retry " + reqId + " attempt " + attempt + " reason=NETWORK");
                    sleepQuietly(BASE_BACKOFF_MS);
                    continue;
                }
                events.emit("llm_error", reqId, "NETWORK", String.valueOf(e.getMessage())); return;
            } finally {
                // Runs after every attempt, so active never holds a connection from a finished
                // attempt. The null check skips the case where opening the URL failed.
                if (conn != null) {
                    active.remove(reqId);
                    try { conn.disconnect(); } catch (Throwable ignore) {}
                }
            }
        }
    }

    /** How long to wait before retrying: honor Retry-After (seconds), else the fallback, capped. */
    private static long backoffMs(HttpURLConnection conn, long fallback) {
        // Only the seconds form of Retry-After is parsed; an HTTP-date, zero, negative or
        // malformed value uses the fallback. For example, "3" gives min(3, 5) * 1000 = 3000 ms,
        // "30" gives min(30, 5) * 1000 = 5000 ms, and "abc" gives the fallback of 1000 ms.
        String ra = conn == null ? null : conn.getHeaderField("Retry-After");
        if (ra != null) {
            try {
                long sec = Long.parseLong(ra.trim());
                if (sec > 0) return Math.min(sec, MAX_BACKOFF_MS / 1000L) * 1000L;
            } catch (Throwable ignore) {}
        }
        return fallback;
    }

    private static void sleepQuietly(long ms) {
        // Restores the interrupt flag so code later on this thread can still see it. The retry
        // then goes ahead without waiting the full time.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    private static String optText(JSONObject o, String key) {
        return optText(o, key, "");
    }
    private static String optText(JSONObject o, String key, String def) {
        // Returns the default for a null object, a missing key, or a non-string value such as JSON
        // null or a number. The one-argument form therefore never returns null.
        if (o == null) return def;
        Object v = o.opt(key);
        return v instanceof String ? (String) v : def;
    }

    /**
     * Holds one SSE chunk's text and finish reason. Either can be null when the chunk lacked it or
     * it was empty.
     */
    private static final class Chunk {
        final String piece; final String finish;
        Chunk(String p, String f) { piece = p; finish = f; }
    }

    /** Pull delta.content + finish_reason out of one SSE JSON chunk. */
    private static Chunk parseChunk(String json) {
        // A chunk that is not valid JSON or has no first choice yields null and is skipped by the
        // reader loop. For example, {"choices":[{"delta":{"content":"Hi"},"finish_reason":null}]}
        // gives piece "Hi" and finish null, since JSON null is not a string.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray choices = root.optJSONArray("choices");
            if (choices == null || choices.length() == 0) return null;
            JSONObject ch = choices.optJSONObject(0);
            if (ch == null) return null;
            String finish = optText(ch, "finish_reason");
            JSONObject delta = ch.optJSONObject("delta");
            String piece = delta == null ? null : optText(delta, "content");
            if (piece != null && piece.isEmpty()) piece = null;
            return new Chunk(piece, finish.isEmpty() ? null : finish);
        } catch (Throwable t) { return null; }
    }

    /** A read that fails throws, so the caller reports a network failure, not an empty body. */
    private static String readAll(InputStream is) throws IOException {
        // A null stream, which getErrorStream can return, gives an empty string.
        if (is == null) return "";
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bout.write(buf, 0, n);
        // The bytes are collected first and decoded once, so multibyte characters split across
        // reads are not broken.
        return new String(bout.toByteArray(), UTF8);
    }

    private static String humanError(String raw) {
        if (raw == null || raw.isEmpty()) return "网络请求失败";
        try {
            // Builds "message (type)" from an API error body. For example,
            // {"error":{"message":"m","type":"t"}} gives "m (t)". Without a type, only the message
            // is returned, and a missing message falls back to the raw body. Non-JSON bodies, or
            // JSON without an error object, come back unchanged.
            JSONObject o = new JSONObject(raw);
            JSONObject err = o.optJSONObject("error");
            if (err != null) {
                String msg = optText(err, "message", raw);
                String type = optText(err, "type");
                return type.isEmpty() ? msg : (msg + " (" + type + ")");
            }
        } catch (Throwable ignore) {}
        return raw;
    }
}
