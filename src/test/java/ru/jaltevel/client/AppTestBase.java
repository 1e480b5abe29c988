package ru.jaltevel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and plays the web layer: posts bridge calls, reads replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbackId;

    @Before public void launchApp() {
        VpnBridge.rememberConfig("");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        launch(new Intent(Intent.ACTION_MAIN));
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
    }

    /** The bridge's full reply {success, data | error} to one call made as the web layer makes it. */
    protected JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId) + "-" + method;
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"JalteVel\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return waitFor(() -> {
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        });
    }

    protected JSONObject data(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    protected interface Probe<T> {
        T get() throws Exception;
    }

    /** Idles the main looper until the probe gives a value (other threads keep running), at most 15 s. */
    protected static <T> T waitFor(Probe<T> probe) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
