package ru.jaltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SubscriptionTest extends AppTestBase {
    private JSONObject importUrl() throws Exception {
        return data("importText", "{\"text\":\"" + url("/sub") + "\"}");
    }

    @Test public void importedSubscriptionFillsTheLibrary() throws Exception {
        assertEquals(0, data("getLibrary", "{}").getJSONArray("profiles").length());
        served = subscription(1001, 1002);
        JSONObject imported = importUrl();
        assertEquals(2, imported.getInt("added"));
        assertEquals("127.0.0.1", imported.getString("subscriptionName"));
        assertNotNull(requests.get(0).getFirst("x-hwid"));

        JSONObject library = data("getLibrary", "{}");
        JSONArray profiles = library.getJSONArray("profiles");
        assertEquals("node-1", profiles.getJSONObject(0).getString("id"));
        assertEquals(1002, profiles.getJSONObject(1).getInt("port"));
        JSONObject usage = library.getJSONArray("subscriptions").getJSONObject(0).getJSONObject("usage");
        assertEquals(300, usage.getLong("used"));
        assertEquals(700, usage.getLong("remaining"));
        assertEquals(1900000000L, usage.getLong("expire"));
        assertEquals(served, data("previewConfig", "{}").getString("xray"));

        data("setRuntimeOptions", "{\"sendHwid\":false}");
        importUrl();
        assertNull(requests.get(1).getFirst("x-hwid"));
    }

    @Test public void pastedConfigIsImportedAndNonJsonRefused() throws Exception {
        JSONObject imported = data("importText", "{\"text\":" + JSONObject.quote(subscription(1001)) + "}");
        assertEquals(1, imported.getInt("added"));
        assertEquals(1, data("getLibrary", "{}").getJSONArray("profiles").length());

        served = "<html>not a subscription</html>";
        JSONObject refused = call("importText", "{\"text\":\"" + url("/sub") + "\"}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Подписка не содержит JSON-конфигурацию с outbounds", refused.getJSONObject("error").getString("message"));
        refused = call("importText", "{\"text\":\"" + url("/gone") + "\"}");
        assertEquals("Сервер подписки ответил HTTP 404", refused.getJSONObject("error").getString("message"));
    }

    @Test public void updatesRefetchAndClearForgets() throws Exception {
        served = subscription(1001);
        importUrl();
        served = subscription(1001, 1002, 1003);
        assertEquals(3, data("updateSubscription", "{}").getJSONArray("profiles").length());
        JSONObject all = data("updateAllSubscriptions", "{}");
        assertEquals(1, all.getInt("updated"));
        assertEquals(3, all.getJSONObject("library").getJSONArray("profiles").length());

        assertTrue(data("clearSubscription", "{}").getBoolean("success"));
        assertEquals(0, data("getLibrary", "{}").getJSONArray("profiles").length());
        assertEquals("", data("previewConfig", "{}").getString("xray"));
        JSONObject refused = call("updateSubscription", "{}");
        assertEquals("Нет сохранённой ссылки подписки", refused.getJSONObject("error").getString("message"));
    }

    @Test public void pingProbesEachServerAndCancelStopsIt() throws Exception {
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            served = subscription(open.getLocalPort(), closedPort);
            importUrl();
            for (String method : new String[]{"tcp", "incy", "http_get", "http_head", "icmp"}) {
                JSONArray results = data("pingProfiles", "{\"method\":\"" + method + "\",\"url\":\"" + url("/204") + "\"}").getJSONArray("results");
                assertTrue(method, results.getJSONObject(0).getLong("latencyMs") >= 1);
                if (!method.equals("icmp")) assertEquals(method, "Сервер недоступен", results.getJSONObject(1).getString("error"));
            }
            String ping = post("pingProfiles", "{\"method\":\"http_get\",\"ids\":[\"node-1\"],\"url\":\"" + url("/slow") + "\"}");
            Thread.sleep(300);
            data("cancelPing", "{}");
            JSONObject cancelled = reply(ping).getJSONObject("data");
            assertTrue(cancelled.getBoolean("cancelled"));
            JSONArray partial = cancelled.getJSONArray("results");
            for (int i = 0; i < partial.length(); i++) assertTrue(partial.getJSONObject(i).getBoolean("cancelled"));
        }
    }

    @Test public void linksAddAndImportSubscriptions() throws Exception {
        served = subscription(1001, 1002);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jaltevel://add/" + Uri.encode(url("/sub")))));
        assertEquals("Подписка добавлена: 127.0.0.1", nextEvent().getString("message"));
        assertEquals(2, data("getLibrary", "{}").getJSONArray("profiles").length());

        String encoded = Base64.encodeToString(subscription(1003).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("incy://import/" + encoded)));
        assertEquals("import", nextEvent().getString("action"));
        assertEquals(1003, data("getLibrary", "{}").getJSONArray("profiles").getJSONObject(0).getInt("port"));

        // This Cyrillic name puts a '_' of the URL-safe alphabet into the link
        encoded = Base64.encodeToString(subscription(443).replace("node-1", "Польша").getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("incy://import/" + encoded)));
        assertEquals("import", nextEvent().getString("action"));
        assertEquals("Польша", data("getLibrary", "{}").getJSONArray("profiles").getJSONObject(0).getString("name"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jaltevel://add/{url}")));
        JSONObject error = nextEvent();
        assertEquals("error", error.getString("action"));
        assertTrue(error.getString("message").contains("{url}"));
    }
}
