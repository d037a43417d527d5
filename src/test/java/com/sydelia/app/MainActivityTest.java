/*
 * Robolectric tests that start MainActivity from the launcher intent or from a browsable callback
 * link, then check which page its WebView loads. They also check that the SydeliaApp plugin is
 * registered, the two notification channels are set up, and Android routes callback links to one
 * singleTask activity. Finally they pin which callback URIs authTargetUrl accepts. The launch
 * helper installs a WebView package before setup, and lastLoadedUrl drains the main looper so that
 * posted loads have run before the URL is read.
 */
package com.sydelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Eighteen characters of letters, digits, underscore and hyphen; the refused cases below
     * derive bad tokens from it: a short word, eight repeats (144 characters) and a trailing "!".
     */
    static final String TOKEN = "abcDEF0123456789_-";

    static Intent link(String uri) {
        // Adds the browsable category that a link opened from a browser carries, so resolution and
        // delivery match that case.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static String lastLoadedUrl(ActivityController<MainActivity> app) {
        // Loads triggered by setup() or newIntent() may be queued on the main looper; without
        // idling, the previous URL could be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // The device's part: a WebView package is installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Set before buildActivity, so it is in place when setup() drives the activity through
        // create, start and resume.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent launcherIntent() {
        // The same launch intent a home screen would send, with no link data.
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.sydelia.app");
    }

    @Test
    public void launchOpensTheSiteWithThePluginAndBothChannels() {
        MainActivity activity = launch(launcherIntent()).get();

        assertNotNull(activity.getBridge().getPlugin("SydeliaApp"));
        // Read directly, without idling, because the first page load is expected to be issued by
        // the end of setup().
        assertEquals(MainActivity.LOGIN_ORIGIN, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel order = manager.getNotificationChannel(MainActivity.ORDER_CHANNEL_ID);
        assertEquals("New orders", order.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, order.getImportance());
        // The sound URI is built from the resource id; the next assertion ties that id to the
        // cha_ching raw resource.
        assertEquals(Uri.parse("android.resource://com.sydelia.app/" + R.raw.cha_ching), order.getSound());
        assertEquals("cha_ching", activity.getResources().getResourceEntryName(R.raw.cha_ching));
        NotificationChannel courier = manager.getNotificationChannel(MainActivity.COURIER_CHANNEL_ID);
        assertEquals("Courier updates", courier.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, courier.getImportance());
    }

    @Test
    public void androidRoutesCallbackLinksToTheOneMainActivity() {
        // Resolves without starting anything, so only the manifest routing is checked here.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(link("com.sydelia.app://callback?token=" + TOKEN), 0);

        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // singleTask means a link arriving while the app runs goes to the existing instance
        // through onNewIntent, which the path test relies on.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
    }

    @Test
    public void tokenLinkThatStartsTheAppOpensTheSession() {
        assertEquals(MainActivity.LOGIN_ORIGIN + "/account/app-session?token=" + TOKEN,
            lastLoadedUrl(launch(link("com.sydelia.app://callback?token=" + TOKEN))));
    }

    @Test
    public void pathLinkReachesTheRunningApp() {
        ActivityController<MainActivity> app = launch(launcherIntent());

        // Delivered to the already-running activity; the path's own "?tab=new" must survive into
        // the loaded URL.
        app.newIntent(link("com.sydelia.app://callback?path=/account/orders?tab=new"));

        assertEquals(MainActivity.LOGIN_ORIGIN + "/account/orders?tab=new", lastLoadedUrl(app));
    }

    @Test
    public void onlyWellFormedCallbackLinksGiveAPage() {
        // Each case is rejected for one reason: token too short, too long or with a bad character;
        // path outside /account or with an encoded quote; wrong scheme; wrong host.
        String[] refused = {
            "com.sydelia.app://callback?token=short",
            "com.sydelia.app://callback?token=" + TOKEN.repeat(8),
            "com.sydelia.app://callback?token=" + TOKEN + "!",
            "com.sydelia.app://callback?path=/cart",
            "com.sydelia.app://callback?path=/account/a%22b",
            "https://callback?token=" + TOKEN,
            "com.sydelia.app://login?token=" + TOKEN,
        };
        for (String uri : refused) {
            assertNull(uri, MainActivity.authTargetUrl(Uri.parse(uri)));
        }
        assertNull(MainActivity.authTargetUrl(null));
        // When a link carries both path and token, the token wins and the session URL is produced.
        assertEquals(MainActivity.LOGIN_ORIGIN + "/account/app-session?token=" + TOKEN, MainActivity.authTargetUrl(
            Uri.parse("com.sydelia.app://callback?path=/account/orders&token=" + TOKEN)));
    }
}
