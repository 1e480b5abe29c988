package ru.jaltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class UrlSchemeTest extends AppTestBase {
    private static final String ROUTING = Base64.encodeToString(
            "{\"rules\":[{\"domain_suffix\":[\"example.com\"],\"outbound\":\"direct\"}]}".getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

    private JSONObject open(String link) throws Exception {
        ShadowRecordingWebView.scripts.clear();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        JSONObject event = nextEvent();
        assertTrue(ShadowRecordingWebView.scripts.stream().anyMatch(js -> js.contains("'jaltevel-url-scheme'")));
        return event;
    }

    private void importSubscription() throws Exception {
        served = subscription(1001, 1002);
        data("importText", "{\"text\":\"" + url("/sub") + "\"}");
    }

    private boolean connected() throws Exception {
        runStartedServices();
        return data("status", "{}").getBoolean("connected");
    }

    @Test public void connectLinksStartTheFirstServerAndCloseStopsIt() throws Exception {
        JSONObject error = open("jaltevel://open");
        assertEquals("error", error.getString("action"));
        assertEquals("Сначала добавьте подписку или конфигурацию", error.getString("message"));

        importSubscription();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jaltevel://connect")));
        assertEquals("VPN запускается через URL-схему", nextEvent().getString("message"));
        runStartedServices();
        assertEquals("node-1", awaitConnected().getString("profileName"));

        assertEquals("close", open("ru.jaltevel.client://close").getString("action"));
        assertFalse(connected());
    }

    @Test public void toggleConnectsThenDisconnects() throws Exception {
        importSubscription();
        assertEquals("connect", open("incy://toggle").getString("action"));
        runStartedServices();
        awaitConnected();
        assertEquals("toggle", open("jaltevel://toggle").getString("action"));
        assertFalse(connected());
    }

    @Test public void routingAddIsSavedForTheNextStart() throws Exception {
        JSONObject event = open("jaltevel://routing/add/" + ROUTING);
        assertEquals("Маршрутизация сохранена: 1 правил. Будет применена при следующем подключении", event.getString("message"));
        assertTrue(event.getString("routing").contains("domain:example.com"));
        importSubscription();
        data("connect", "{}");
        runStartedServices();
        awaitConnected();
        JSONObject rule = runningConfig().getJSONObject("routing").getJSONArray("rules").getJSONObject(0);
        assertEquals("direct", rule.getString("outboundTag"));
    }

    @Test public void routingOnAddRestartsAConnectedVpn() throws Exception {
        importSubscription();
        data("connect", "{}");
        runStartedServices();
        awaitConnected();
        assertTrue(open("jaltevel://routing/onadd/" + ROUTING).getString("message").endsWith("VPN переподключается"));
        waitFor(() -> connected() && runningConfig().has("routing"));
    }

    @Test public void unknownCommandGivesAnError() throws Exception {
        JSONObject event = open("jaltevel://launch-rockets");
        assertEquals("error", event.getString("action"));
        assertEquals("Неизвестная URL-схема: launch-rockets", event.getString("message"));
    }

    @Test public void launcherShortcutRunsItsLink() throws Exception {
        importSubscription();
        XmlResourceParser parser = activity.getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        while (!(parser.getEventType() == XmlPullParser.START_TAG && "intent".equals(parser.getName())
                && "jaltevel://connect".equals(parser.getAttributeValue(ns, "data")))) {
            parser.next();
        }
        Intent shortcut = new Intent(parser.getAttributeValue(ns, "action"), Uri.parse(parser.getAttributeValue(ns, "data")))
                .setClassName(parser.getAttributeValue(ns, "targetPackage"), parser.getAttributeValue(ns, "targetClass"));
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        controller.newIntent(shortcut);
        assertEquals("connect", nextEvent().getString("action"));
        runStartedServices();
        awaitConnected();
    }
}
