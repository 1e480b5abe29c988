/*
 * Hosts the Capacitor web UI. It registers AndroidBridgePlugin before the bridge starts, forwards
 * the launch intent and any new intent to UrlSchemeHandler, and reapplies dark system bars on
 * create, new intent and resume. A new intent also fires a jaltevel-url-scheme event in the page,
 * and the result for request code 7001 goes to VpnBridge.
 */
package ru.jaltevel.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge and loads the registered
        // plugins.
        registerPlugin(AndroidBridgePlugin.class);
        super.onCreate(savedInstanceState);
        applySystemUi();
        UrlSchemeHandler.handleIntent(this, getIntent());
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) { webView.setBackgroundColor(Color.BLACK); webView.setOverScrollMode(View.OVER_SCROLL_NEVER); }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent);
        applySystemUi();
        UrlSchemeHandler.handleIntent(this, intent);
        notifyUrlSchemeEvent();
    }

    @Override public void onResume() { super.onResume(); applySystemUi(); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7001) VpnBridge.onVpnPermissionResult(this, resultCode);
    }

    void notifyUrlSchemeEvent() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) return;
        // Posted to the WebView's thread because evaluateJavascript must run on the UI thread; the
        // event carries no data.
        webView.post(() -> webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('jaltevel-url-scheme'));", null));
    }

    private void applySystemUi() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        int dark = Color.rgb(9, 7, 15);
        getWindow().setStatusBarColor(dark);
        getWindow().setNavigationBarColor(dark);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        }
    }
}
