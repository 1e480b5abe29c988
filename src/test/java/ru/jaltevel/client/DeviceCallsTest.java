package ru.jaltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeviceCallsTest extends AppTestBase {
    private Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test public void deviceInfoNamesReleaseModelAndAbi() throws Exception {
        JSONObject info = data("getDeviceInfo", "{}");
        assertTrue(info.getString("android").endsWith("(API 35)"));
        assertFalse(info.getString("model").trim().isEmpty());
        assertFalse(info.getString("abi").isEmpty());
    }

    @Test public void hapticClampsDurationAndAmplitude() throws Exception {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertTrue(data("haptic", "{\"duration\":200,\"amplitude\":0}").getBoolean("success"));
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
    }

    @Test public void externalUrlOpensOnlyWebLinks() throws Exception {
        assertTrue(data("openExternalUrl", "{\"url\":\"https://example.org/help\"}").getBoolean("success"));
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        JSONObject refused = data("openExternalUrl", "{\"url\":\"file:///sdcard/x\"}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Некорректная ссылка", refused.getString("error"));
        assertNull(nextStartedActivity());
    }

    @Test public void shareTextOpensTheChooser() throws Exception {
        data("shareText", "{\"title\":\"Ключ\",\"text\":\"vless://x\"}");
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("vless://x", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ключ", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test public void checkInternetFallsBackThenFails() throws Exception {
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        JSONObject direct = data("checkInternet", "{\"url\":\"" + url("/204") + "\"}");
        assertTrue(direct.getBoolean("success"));
        assertEquals(204, direct.getInt("code"));
        assertTrue(direct.getLong("latencyMs") >= 1);

        JSONObject fallback = data("checkInternet", "{\"url\":\"" + closed + "\",\"fallbackUrl\":\"" + url("/204") + "\"}");
        assertTrue(fallback.getBoolean("success"));
        assertEquals(url("/204"), fallback.getString("endpoint"));

        JSONObject failed = data("checkInternet", "{\"url\":\"" + closed + "\",\"fallbackUrl\":\"" + closed + "\"}");
        assertFalse(failed.getBoolean("success"));
        assertEquals(-1, failed.getInt("code"));
        assertFalse(failed.getString("error").isEmpty());
    }
}
