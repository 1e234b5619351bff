/*
 * Base for the Robolectric tests. A static block starts the loopback stubs and points the app's
 * endpoint system properties at them before any test launches the app. Each test gets a fresh
 * MainActivity, takes the Bridge registered on its WebView and calls pageReady. A shadow WebView
 * records every evaluated script; eventsOf parses each one's argument list as a JSON array, and
 * await polls those for the next unclaimed event of the given types, so a test consumes events in
 * order.
 */
package com.pelneza.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelneza.stubs.DeepSeekStub;
import com.pelneza.stubs.SpeechBackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as MainActivity under Robolectric, with the loopback stand-ins behind the
 * endpoint settings; drives it through the registered Bridge and reads the events Events pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    /**
     * The key and token the stubs are built to accept.
     */
    static final String KEY = "sk-test-key-0123456789";
    static final String TOKEN = "login-token-1";
    static final DeepSeekStub DEEPSEEK;
    static final SpeechBackendStub SPEECH;

    static {
        try {
            DEEPSEEK = new DeepSeekStub(KEY);
            SPEECH = new SpeechBackendStub(TOKEN);
        } catch (Exception e) {
            // A stub that fails to start aborts class initialization, so every test in the
            // subclasses fails.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("pelneza.deepseek.endpoint", DEEPSEEK.endpoint());
        System.setProperty("pelneza.asr.endpoint", SPEECH.asrEndpoint());
        System.setProperty("pelneza.meter.endpoint", SPEECH.meterEndpoint());
    }

    MainActivity activity;
    Bridge bridge;
    /**
     * Holds indexes into the event list already returned by await. It is cleared on relaunch
     * because the new activity's list starts over.
     */
    private final Set<Integer> taken = new HashSet<>();

    @Before public void startApp() {
        relaunch();
    }

    /** A new MainActivity, page ready, that the helpers below then read. */
    void relaunch() {
        activity = launch();
        bridge = bridgeOf(activity);
        bridge.pageReady();
        taken.clear();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webOf(MainActivity a) {
        // The WebView is the only child of the content view, because MainActivity calls
        // setContentView(webView).
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bridge bridgeOf(MainActivity a) {
        return (Bridge) shadowOf(webOf(a)).getJavascriptInterface("Bridge");
    }

    /**
     * Runs pending main-looper tasks so runOnUiThread work and posted scripts have taken effect.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Every event pushed into the activity's WebView so far: [type, a1, a2, a3]. */
    static List<JSONArray> eventsOf(MainActivity a) {
        idle();
        List<JSONArray> out = new ArrayList<>();
        RecordingWebView w = Shadow.extract(webOf(a));
        for (String js : w.scripts) {
            // Keeps the text between the first '(' and the last ')' and wraps it in brackets, so a
            // script x("a","b") becomes ["a","b"]. This relies on the arguments being
            // JSON-compatible literals such as those Js.q produces.
            String args = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
            try {
                out.add(new JSONArray("[" + args + "]"));
            } catch (Exception e) {
                // A script that does not parse fails the test with the script as the message.
                throw new AssertionError(js, e);
            }
        }
        return out;
    }

    List<JSONArray> events() { return eventsOf(activity); }

    /** Waits for the first event of one of these types that no earlier await returned. */
    JSONArray await(String... types) {
        List<String> wanted = Arrays.asList(types);
        // Polls every 10 ms for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            List<JSONArray> ev = events();
            for (int i = 0; i < ev.size(); i++) {
                // The list only grows, so scanning from index 0 and skipping claimed indexes
                // returns matches in emission order.
                if (!taken.contains(i) && wanted.contains(ev.get(i).optString(0))) {
                    taken.add(i);
                    return ev.get(i);
                }
            }
            sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("no " + wanted + " event; got " + events());
        return null;
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Keeps every script evaluated in a WebView, so a run sees each event, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write lets eventsOf iterate while another thread adds scripts.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the default shadow behaviour on top of the recording.
            super.evaluateJavascript(script, callback);
        }
    }
}
