/*
 * Checks where the bridge's preference calls keep their values. Keys beginning with rbook, as both
 * tested keys do, go to files under the cache directory's rbook folder. Other keys go to the
 * pelneza shared preferences, and rbook entries found in preferences are moved to files after a
 * relaunch. The API key and model setters trim their input.
 */
package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test public void rbookKeysLiveInFilesOthersInPreferences() {
        SharedPreferences prefs = activity.getSharedPreferences("pelneza", Context.MODE_PRIVATE);
        bridge.setPref("rbook:1/progress", "第三章");
        // The file name is the whole key URL-encoded: ':' becomes %3A and '/' becomes %2F, so a
        // key with a slash still maps to one file in one folder.
        File f = new File(activity.getCacheDir(), "rbook/rbook%3A1%2Fprogress");
        assertTrue(f.isFile());
        assertFalse(prefs.contains("rbook:1/progress"));
        assertEquals("第三章", bridge.getPref("rbook:1/progress", "none"));
        // An empty value deletes the file instead of writing an empty one, so getPref falls back
        // to its default again.
        bridge.setPref("rbook:1/progress", "");
        assertFalse(f.exists());
        assertEquals("none", bridge.getPref("rbook:1/progress", "none"));

        bridge.setPref("theme", "dark");
        assertEquals("dark", prefs.getString("theme", ""));
        assertEquals("dark", bridge.getPref("theme", "light"));
    }

    @Test public void rbookValuesLeftInPreferencesMoveToFiles() {
        SharedPreferences prefs = activity.getSharedPreferences("pelneza", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the entry is stored before relaunch looks for old
        // rbook entries.
        prefs.edit().putString("rbookOld", "旧进度").commit();
        relaunch();
        // The move finishes some time after relaunch returns, so the test polls every 10 ms for up
        // to five seconds before asserting.
        long end = System.currentTimeMillis() + 5000;
        while (prefs.contains("rbookOld") && System.currentTimeMillis() < end) sleep(10);
        assertFalse(prefs.contains("rbookOld"));
        assertEquals("旧进度", bridge.getPref("rbookOld", ""));
    }

    @Test public void apiKeyIsTrimmedAndModelStaysFixed() {
        bridge.setPref("apiKey", "  sk-abc \n");
        assertEquals("sk-abc", bridge.getApiKey());
        // setModel stores the trimmed text under model, but getModel keeps returning
        // Events.MODEL_ID whatever that preference holds.
        bridge.setModel("  other-model ");
        assertEquals("other-model", bridge.getPref("model", ""));
        assertEquals(Events.MODEL_ID, bridge.getModel());
    }
}
