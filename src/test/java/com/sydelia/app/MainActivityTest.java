package com.sydelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity launch(Intent intent) {
        // The device's part: a WebView package is installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.sydelia.app");
    }

    @Test
    public void launchOpensTheSiteWithThePluginAndBothChannels() {
        MainActivity activity = launch(launcherIntent());

        assertNotNull(activity.getBridge().getPlugin("SydeliaApp"));
        assertEquals(MainActivity.LOGIN_ORIGIN, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel order = manager.getNotificationChannel(MainActivity.ORDER_CHANNEL_ID);
        assertEquals("New orders", order.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, order.getImportance());
        assertEquals(Uri.parse("android.resource://com.sydelia.app/" + R.raw.cha_ching), order.getSound());
        assertEquals("cha_ching", activity.getResources().getResourceEntryName(R.raw.cha_ching));
        NotificationChannel courier = manager.getNotificationChannel(MainActivity.COURIER_CHANNEL_ID);
        assertEquals("Courier updates", courier.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, courier.getImportance());
    }
}
