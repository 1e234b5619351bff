package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTest {

    @Test public void startLoadsBundledPageWithBridge() throws Exception {
        WebView web = webOf(activity);
        assertEquals("https://localhost:8443/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The root path serves index.html with status 200 and text/html.
        WebResourceResponse page = get(web, "/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), "UTF-8");
        assertTrue(html.contains("__ST_emit") && html.contains("pageReady"));
    }

    @Test public void eachAssetGetsItsTypeAndMissingOnesAre404() throws Exception {
        WebView web = webOf(activity);
        assertEquals("text/plain", get(web, "/tts/model.txt").getMimeType());
        assertEquals(404, get(web, "/nope.js").getStatusCode());
        // A path with .. that would climb out of the asset root gets 404, not the index page it
        // would resolve to.
        assertEquals(404, get(web, "/../index.html").getStatusCode());
    }

    @Test public void mimeTypeFollowsExtension() {
        String[][] cases = {{"a.htm", "text/html"}, {"app.js", "application/javascript"},
            {"m.mjs", "application/javascript"}, {"s.css", "text/css"}, {"i.png", "image/png"},
            {"f.woff2", "font/woff2"}, {"notes", "text/plain"}};
        for (String[] c : cases) {
            // mimeOf is called by reflection with the file name as its one String argument; the
            // file name doubles as the failure message.
            assertEquals(c[0], c[1], ReflectionHelpers.callStaticMethod(AssetHost.class, "mimeOf",
                    ReflectionHelpers.ClassParameter.from(String.class, c[0])));
        }
    }

    @Test public void destroyStopsSpeechAndVoices() {
        // A separate activity, so destroying it leaves the shared fixture activity untouched.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge b = bridgeOf(c.get());
        c.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        // After destroy sttAvailable is false, so speech input cannot start on a destroyed
        // activity.
        assertFalse(b.sttAvailable());
    }

    @Test public void eventsBeforePageReadyArriveInOrderAfterIt() {
        MainActivity fresh = launch();
        Bridge b = bridgeOf(fresh);
        // pay is used here only to produce pay_result events, whose fourth element is the order
        // id.
        b.pay("", "o1");
        b.pay("", "o2");
        // Before pageReady, events are held back, not delivered.
        assertTrue(eventsOf(fresh).isEmpty());
        b.pageReady();
        // o3, sent after pageReady, must arrive after the held o1 and o2, so held events are
        // flushed in order first.
        b.pay("", "o3");
        StringBuilder ids = new StringBuilder();
        for (JSONArray e : eventsOf(fresh)) {
            if (e.optString(0).equals("pay_result")) ids.append(e.optString(3)).append(' ');
        }
        assertEquals("o1 o2 o3 ", ids.toString());
    }

    private static WebResourceResponse get(WebView web, String path) {
        // Same origin as the page URL asserted in startLoadsBundledPageWithBridge.
        final Uri uri = Uri.parse("https://localhost:8443" + path);
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, req);
    }
}
