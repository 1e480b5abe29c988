package ru.jaltevel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and plays the web layer: posts bridge calls, reads replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowRecordingWebView.class})
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbackId;

    protected final List<Headers> requests = new CopyOnWriteArrayList<>();
    protected String served = "";
    protected HttpServer server;
    protected ServiceController<JalteVelService> service;

    @Before public void launchApp() throws Exception {
        VpnBridge.rememberConfig("");
        ShadowTunBuilder.settings.clear();
        ShadowRecordingWebView.scripts.clear();
        ShadowVpnService.setPrepareResult(null); // the VPN permission was granted before
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
            }
            // /sub serves the subscription with its usage header, /204 and /slow answer 204, the rest 404.
            byte[] body = path.equals("/sub") ? served.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().add("subscription-userinfo", "upload=100; download=200; total=1000; expire=1900000000");
            int code = path.equals("/sub") ? 200 : path.equals("/204") || path.equals("/slow") ? 204 : 404;
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        launch(new Intent(Intent.ACTION_MAIN));
    }

    @After public void stopAll() {
        server.stop(0);
        if (service != null) service.destroy();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A subscription config with one vless server a port, the first selected by the proxy selector. */
    protected static String subscription(int... ports) {
        StringBuilder outbounds = new StringBuilder();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < ports.length; i++) {
            outbounds.append(String.format("{\"type\":\"vless\",\"tag\":\"node-%d\",\"server\":\"127.0.0.1\",\"server_port\":%d,"
                    + "\"uuid\":\"0000000%d-0000-4000-8000-000000000000\"},", i + 1, ports[i], i + 1));
            tags.append(i == 0 ? "" : ",").append("\"node-").append(i + 1).append('"');
        }
        return "{\"outbounds\":[" + outbounds + "{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[" + tags
                + "],\"default\":\"node-1\"},{\"type\":\"direct\",\"tag\":\"direct\"}],\"route\":{\"final\":\"proxy\"}}";
    }

    /** Delivers, in order and as Android would, the service intents that the app handed over. */
    protected void runStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(JalteVelService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Waits for the next link-command event, read as the web layer reads it. */
    protected JSONObject nextEvent() throws Exception {
        return waitFor(() -> {
            JSONObject event = data("consumeAutomationEvent", "{}");
            return event.has("action") ? event : null;
        });
    }

    /** Waits for the state that status reports to be connected, and returns it. */
    protected JSONObject awaitConnected() throws Exception {
        return waitFor(() -> {
            JSONObject status = data("status", "{}");
            return status.getBoolean("connected") ? status : null;
        });
    }

    protected JSONObject runningConfig() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "xray-config.json").toPath()), StandardCharsets.UTF_8));
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
    }

    /** The bridge's full reply {success, data | error} to one call made as the web layer makes it. */
    protected JSONObject call(String method, String options) throws Exception {
        return reply(post(method, options));
    }

    /** Posts a call as the web layer does and returns its callback id. */
    protected String post(String method, String options) {
        String id = ++callbackId + "-" + method;
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"JalteVel\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    protected JSONObject reply(String id) throws Exception {
        return waitFor(() -> {
            for (String js : ShadowRecordingWebView.scripts) {
                if (js.contains("\"callbackId\":\"" + id + "\"")) return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            return null;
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
