/*
 * Hosts the app's WebView, registers the SydeliaApp plugin and creates two notification channels
 * at startup. A sign-in callback can reach the activity on launch or through a later intent. In
 * either case authTargetUrl turns an accepted callback into a page under LOGIN_ORIGIN, and
 * handleAuthLink loads that page in the bridge's WebView. firebaseConfigured is a static check
 * that the plugin calls when it reports push setup.
 */
package com.sydelia.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Prefix of every URL that authTargetUrl returns; it has no trailing slash, so an accepted
     * path must begin with one.
     */
    static final String LOGIN_ORIGIN = "https://merchant.example";
    /**
     * Scheme a callback URI must carry before authTargetUrl looks at its query.
     */
    static final String AUTH_SCHEME = "com.sydelia.app";

    // Notification channel ids for new orders and for courier notes.
    public static final String ORDER_CHANNEL_ID = "sydelia_new_orders";
    public static final String COURIER_CHANNEL_ID = "sydelia_courier_updates";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge, so the plugin is included in
        // it.
        registerPlugin(SydeliaAppPlugin.class);
        super.onCreate(savedInstanceState);

        createOrderChannel();
        createCourierChannel();

        // Runs after super.onCreate so that bridge is set; this handles a callback that launched
        // the activity.
        handleAuthLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a callback delivered to an activity that is already running.
        handleAuthLink(intent);
    }

    // Sign-in callbacks arrive as com.sydelia.app://callback?token=... or ?path=...;
    // load the matching page in the WebView.
    private void handleAuthLink(Intent intent) {
        final String targetUrl = authTargetUrl(intent == null ? null : intent.getData());
        if (targetUrl == null || bridge == null) {
            return;
        }

        final WebView webView = bridge.getWebView();
        if (webView == null) {
            return;
        }

        // Posted to the view's queue rather than loaded at once, so the load runs on the view's
        // thread after its pending work.
        webView.post(() -> webView.loadUrl(targetUrl));
    }

    static String authTargetUrl(Uri callbackUri) {
        if (callbackUri == null || !AUTH_SCHEME.equals(callbackUri.getScheme()) ||
            !"callback".equals(callbackUri.getHost())) {
            return null;
        }

        final String token = callbackUri.getQueryParameter("token");
        if (token != null && token.matches("[A-Za-z0-9_-]{16,128}")) {
            return LOGIN_ORIGIN + "/account/app-session?token=" + token;
        }

        final String path = callbackUri.getQueryParameter("path");
        // The match must cover the whole string. A path outside /account/, a dot before the query
        // or a second ? is rejected.
        if (path != null && path.matches("/account/[A-Za-z0-9/_-]*(\\?[A-Za-z0-9=&_%.-]*)?")) {
            return LOGIN_ORIGIN + path;
        }

        return null;
    }

    /**
     * True when the build carries a Firebase config (a google_app_id string resource).
     */
    public static boolean firebaseConfigured(Context context) {
        // getIdentifier returns 0 when no resource of that name exists, so any other value means
        // the string is packaged.
        @SuppressLint("DiscouragedApi")
        int resId = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return resId != 0;
    }

    /** An audible, interruptive channel — every new order plays a sound. */
    private void createOrderChannel() {
        // Notification channels exist only from API 26; on older devices this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Android keeps a channel's sound and importance once it has been created. Later launches
        // therefore change at most its name and description, and recreating the same id does no
        // harm.
        final NotificationChannel channel = new NotificationChannel(
            ORDER_CHANNEL_ID, "New orders", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("A sound and a notification for every new website order");
        // An android.resource URI pointing at the bundled cha_ching raw sound, played with
        // notification usage.
        channel.setSound(
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.cha_ching),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /** A channel with the default notification sound for notes on a parcel. */
    private void createCourierChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // No setSound call, so this channel uses the system default sound.
        final NotificationChannel channel = new NotificationChannel(
            COURIER_CHANNEL_ID, "Courier updates", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("A notification when a Steadfast rider writes a note on a parcel");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
