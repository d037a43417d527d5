/*
 * Robolectric tests of the SydeliaApp plugin inside a launched MainActivity, reusing
 * MainActivityTest's launch helpers. A raw Capacitor bridge message asks for pushStatus, and the
 * reply evaluated back into the WebView must report that Firebase is absent. Other tests check
 * that a Google sign-in URL is taken out of the WebView and opened by an external ACTION_VIEW with
 * client=app added. They also check googleSignInStart's rules for scheme, host, path and an
 * existing marker.
 */
package com.sydelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SydeliaAppPluginTest {
    @Test
    public void pageGetsPushStatusWithoutFirebase() {
        WebView webView = MainActivityTest.launch(MainActivityTest.launcherIntent()).get().getBridge().getWebView();

        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"SydeliaApp\",\"methodName\":\"pushStatus\",\"options\":{}}");
        // The plugin call may be handled on a background looper and its reply posted back, so
        // every looper is drained, then the main one again.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The bridge answers by evaluating JavaScript in the WebView; callbackId 7 matches the
        // request sent above.
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\"callbackId\":\"7\"") && reply.contains("\"firebase\":false"));
    }

    @Test
    public void googleSignInLeavesTheWebViewWithClientApp() {
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcherIntent()).get();
        WebView webView = activity.getBridge().getWebView();

        // Returning true means the WebView does not load the URL itself.
        assertTrue(shadowOf(webView).getWebViewClient()
            .shouldOverrideUrlLoading(webView, "https://merchant.example/account/google?next=x"));

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // client=app is appended after the existing next parameter.
        assertEquals("https://merchant.example/account/google?next=x&client=app", started.getDataString());
        // NEW_TASK is required here because the intent is started from outside the activity's own
        // task stack.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void onlyTheGoogleSignInStartIsHandedOffAndOnlyWhenAnAppOpensIt() {
        // The www host is accepted like the bare one, and the marker is added.
        assertEquals("https://www.merchant.example/account/google?client=app",
            SydeliaAppPlugin.googleSignInStart(Uri.parse("https://www.merchant.example/account/google")).toString());
        Uri marked = Uri.parse("https://merchant.example/account/google?client=app&next=y");
        // A URL that already has client=app comes back unchanged, not marked twice.
        assertEquals(marked, SydeliaAppPlugin.googleSignInStart(marked));
        // Plain http, a different host and a non-sign-in path each give null.
        assertNull(SydeliaAppPlugin.googleSignInStart(Uri.parse("http://merchant.example/account/google")));
        assertNull(SydeliaAppPlugin.googleSignInStart(Uri.parse("https://other.example/account/google")));
        assertNull(SydeliaAppPlugin.googleSignInStart(Uri.parse("https://merchant.example/account/orders")));

        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcherIntent()).get();
        // With activity checking on, and nothing registered to open https links, the hand-off
        // cannot start and launchIntent reports false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.getBridge().launchIntent(Uri.parse("https://merchant.example/account/google")));
    }
}
