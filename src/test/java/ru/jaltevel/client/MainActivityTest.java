package ru.jaltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test public void startsWithBridgePluginAndDarkBars() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("JalteVel"));
        assertEquals(Color.rgb(9, 7, 15), activity.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(9, 7, 15), activity.getWindow().getNavigationBarColor());
        assertEquals(Color.BLACK, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        JSONObject status = data("status", "{}");
        assertFalse(status.getBoolean("connected"));
        assertFalse(status.getBoolean("connecting"));
    }
}
