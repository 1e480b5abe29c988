package ru.jaltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

public class VpnTest extends AppTestBase {
    private static final String NODE_1 = "{\"server\":\"127.0.0.1\",\"profileName\":\"node-1\",\"profileId\":\"node-1\"}";

    private JSONObject connect(String options) throws Exception {
        served = subscription(1001, 1002);
        data("importText", "{\"text\":\"" + url("/sub") + "\"}");
        assertTrue(data("connect", options).getBoolean("accepted"));
        runStartedServices();
        return awaitConnected();
    }

    private int proxyPort() throws Exception {
        return runningConfig().getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getInt("port");
    }

    @Test public void connectRunsTheChosenServerInXray() throws Exception {
        JSONObject status = connect(NODE_1);
        assertEquals("127.0.0.1", status.getString("server"));
        assertEquals("node-1", status.getString("profileName"));
        JSONObject config = runningConfig();
        assertFalse(config.getJSONObject("env").getString("xray.tun.fd").isEmpty());
        assertEquals("proxy", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"));
        assertEquals(1001, proxyPort());
        assertEquals(1400, ShadowTunBuilder.mtu);
        assertTrue(config.getJSONArray("inbounds").getJSONObject(0).has("sniffing"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("VPN подключён • node-1", shadowOf(manager).getNotification(1).extras.getString("android.text"));
    }

    @Test public void runtimeOptionsShapeTheTunAndTheConfig() throws Exception {
        data("setRuntimeOptions", "{\"mtu\":9000,\"dnsMode\":\"google\",\"ipv6\":false,\"keepAwake\":true,\"sniffing\":false}");
        connect("{}");
        assertEquals(1500, ShadowTunBuilder.mtu);
        assertTrue(ShadowTunBuilder.settings.contains("dns 8.8.8.8"));
        assertFalse(ShadowTunBuilder.settings.contains("route ::/0"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        JSONObject config = runningConfig();
        assertEquals(1500, config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings").getInt("mtu"));
        assertFalse(config.getJSONArray("inbounds").getJSONObject(0).has("sniffing"));
        assertEquals("8.8.4.4", config.getJSONObject("dns").getJSONArray("servers").getString(1));
    }

    @Test public void switchProfileRestartsOnTheOtherServer() throws Exception {
        connect(NODE_1);
        assertTrue(data("switchProfile", "{\"server\":\"127.0.0.1\",\"profileName\":\"node-2\",\"profileId\":\"node-2\"}").getBoolean("accepted"));
        runStartedServices();
        assertEquals("node-2", waitFor(() -> {
            JSONObject status = awaitConnected();
            return "node-2".equals(status.optString("profileName")) ? status : null;
        }).getString("profileName"));
        assertEquals(1002, proxyPort());
    }

    @Test public void disconnectAndRevokeStopTheTunnel() throws Exception {
        connect(NODE_1);
        assertFalse(data("disconnect", "{}").getBoolean("connected"));
        runStartedServices();
        JSONObject status = data("status", "{}");
        assertFalse(status.getBoolean("connected"));
        assertFalse(status.has("error"));

        connect(NODE_1);
        service.get().onRevoke();
        status = data("status", "{}");
        assertFalse(status.getBoolean("connected"));
        assertEquals("Android отозвал VPN-разрешение", status.getString("error"));
    }

    @Test public void permissionIsAskedThenGrantedOrRefused() throws Exception {
        served = subscription(1001);
        data("importText", "{\"text\":\"" + url("/sub") + "\"}");
        Intent ask = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(ask);
        assertTrue(data("connect", "{}").getBoolean("connecting"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        runStartedServices();
        awaitConnected();

        data("disconnect", "{}");
        runStartedServices();
        data("connect", "{}");
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Разрешение Android VPN не выдано", data("status", "{}").getString("error"));
    }

    @Test public void failuresReportTheirReason() throws Exception {
        JSONObject reply = data("connect", "{}");
        assertFalse(reply.getBoolean("accepted"));
        assertEquals("Пустая конфигурация VPN", reply.getString("error"));

        assertEquals("Сервер не найден в подписке: node-9",
                data("connect", "{\"profileId\":\"node-9\",\"config\":" + JSONObject.quote(subscription(1001)) + "}").getString("error"));

        assertEquals("Провайдер прислал конфиг без outbounds", failedStart("{\"route\":{}}"));
        assertEquals("VLESS UUID отсутствует", failedStart("{\"outbounds\":[{\"type\":\"vless\",\"server\":\"127.0.0.1\",\"server_port\":1}]}"));
    }

    @Test public void untaggedProfileIsChosenByRouteFinalWithoutSelector() throws Exception {
        String config = "{\"outbounds\":[{\"type\":\"trojan\",\"server\":\"127.0.0.1\",\"server_port\":1001,\"password\":\"p\"},"
                + "{\"type\":\"trojan\",\"server\":\"127.0.0.1\",\"server_port\":1002,\"password\":\"p\"}]}";
        data("importText", "{\"text\":" + JSONObject.quote(config) + "}");
        assertEquals("server-1", data("getLibrary", "{}").getJSONArray("profiles").getJSONObject(1).getString("id"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jaltevel://connect")));
        runStartedServices();
        awaitConnected();
        assertEquals(1001, proxyPort());
        data("connect", "{\"profileId\":\"server-1\"}");
        runStartedServices();
        awaitConnected();
        assertEquals(1002, proxyPort());
    }

    @Test public void staleStateIsRecovered() throws Exception {
        SharedPreferences state = activity.getSharedPreferences("jaltevel_vpn_state", Context.MODE_PRIVATE);
        state.edit().putBoolean("connected", true).putLong("updatedAt", System.currentTimeMillis() - 3000).commit();
        assertEquals("VPN-процесс остановился. Туннель больше не активен.", data("status", "{}").getString("error"));
        state.edit().putBoolean("connecting", true).putLong("updatedAt", System.currentTimeMillis() - 20000).commit();
        assertTrue(data("status", "{}").getBoolean("connecting"));
        state.edit().putLong("updatedAt", System.currentTimeMillis() - 31000).commit();
        JSONObject status = data("status", "{}");
        assertFalse(status.getBoolean("connecting"));
        assertTrue(status.getString("error").startsWith("VPN-ядро не ответило во время запуска"));
    }

    private String failedStart(String config) throws Exception {
        assertTrue(data("connect", "{\"config\":" + JSONObject.quote(config) + "}").getBoolean("accepted"));
        runStartedServices();
        return waitFor(() -> data("status", "{}").optString("error", null));
    }
}
