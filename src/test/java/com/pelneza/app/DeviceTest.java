/*
 * Device helpers reached through the Bridge, checked via Robolectric shadows: clipboard,
 * vibration, the device info string and mock key, toast, microphone permission prompting and
 * finishing. Also covered are the mail intent, APK download queuing, package presence, and image
 * sharing with its rejection path.
 */
package com.pelneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends AppTest {

    @Test public void clipboardVibratorAndDeviceInfo() {
        // An empty clipboard reads as "".
        assertEquals("", bridge.getClipboard());
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("t", "copied text"));
        assertEquals("copied text", bridge.getClipboard());
        bridge.vibrate(250);
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The device info begins with manufacturer and model and ends with the API level.
        assertTrue(bridge.deviceInfo().startsWith(Build.MANUFACTURER + " " + Build.MODEL));
        assertTrue(bridge.deviceInfo().endsWith("(API " + Build.VERSION.SDK_INT + ")"));
        assertEquals(BuildConfig.ST_MOCK_KEY, bridge.mockKey());
    }

    @Test public void toastMicAndExit() {
        bridge.toast("你好");
        idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        bridge.requestMic();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The relaunched activity has a fresh shadow with no recorded permission request, so the
        // later null check only sees what happens after the grant.
        relaunch();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.requestMic();
        idle();
        // With the permission granted, requestMicIfNeeded returns without asking.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        bridge.exitApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void mailDownloadAndWechat() {
        bridge.sendMail("help@pelneza.com", "反馈", "正文");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The '@' survives encoding of the recipient.
        assertEquals("mailto:help@pelneza.com", mail.getDataString());
        assertEquals("反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("正文", mail.getStringExtra(Intent.EXTRA_TEXT));

        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // An empty URL must not reach the download manager.
        bridge.downloadApk("");
        assertEquals(0, dm.getRequestCount());
        bridge.downloadApk("https://example.com/app-1.68.apk");
        assertEquals(1, dm.getRequestCount());
        // The shadow's static queueCounter holds the id of the last enqueued request; it is
        // private, hence reflection.
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        assertEquals(Uri.parse("https://example.com/app-1.68.apk"), shadowOf(dm.getRequest(id)).getUri());

        // The package is absent until install registers it with the shadow package manager.
        assertFalse(bridge.hasWechat());
        PayLoginTest.install("com.tencent.mm");
        assertTrue(bridge.hasWechat());
    }

    @Test public void shareImageOffersPictureOrToastsOnBadData() {
        // A non-empty base64 image payload gets through to the share chooser.
        bridge.shareImage("data:image/png;base64,iVBORw0KGgo=");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);

        // The head lacks the "data:image/" prefix and ";base64" suffix, so the share is rejected
        // with a toast and no activity starts.
        bridge.shareImage("data:text/plain,hello");
        idle();
        assertEquals("图片分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
