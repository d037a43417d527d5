/*
 * Gives the web layer a pushStatus call and sends WebView navigations to the Google sign-in page
 * out to another app through an ACTION_VIEW intent. googleSignInStart decides which URLs qualify
 * and tags them with client=app; shouldOverrideLoad acts on its answer.
 */
package com.sydelia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SydeliaApp")
public class SydeliaAppPlugin extends Plugin {
    @PluginMethod
    public void pushStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("firebase", MainActivity.firebaseConfigured(getContext()));
        call.resolve(result);
    }

    /**
     * Returning null leaves the load to the WebView's default handling; returning true marks it as
     * handled here.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        Uri auth = googleSignInStart(url);
        if (auth == null) {
            return null;
        }

        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, auth)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Keep the fallback load instead of dropping a tap in WebView.
            return null;
        }
        return true;
    }

    static Uri googleSignInStart(Uri url) {
        if (url == null || !"https".equals(url.getScheme())) {
            return null;
        }
        String host = url.getHost();
        if (!"merchant.example".equals(host) && !"www.merchant.example".equals(host)) {
            return null;
        }
        if (!"/account/google".equals(url.getPath())) {
            return null;
        }
        if ("app".equals(url.getQueryParameter("client"))) {
            return url;
        }

        return url.buildUpon().appendQueryParameter("client", "app").build();
    }
}
