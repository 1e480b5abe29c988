/*
 * Static facade that starts, stops and restarts the tunnel through JalteVelService. Connection
 * status is read from VpnStateProvider, while the config and target of a start live in volatile
 * static fields. prepareAndStart either starts the service at once or, without VPN consent, opens
 * the system prompt and leaves the pending fields for onVpnPermissionResult, which starts from
 * them and then resets them.
 */
package ru.jaltevel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public final class VpnBridge {
    /**
     * lastConfig persists after a start and serves as the fallback config; the pending fields hold
     * the start that waits for consent.
     */
    private static volatile String lastConfig = "";
    private static volatile String pendingConfig = "";
    private static volatile String pendingServer = "vpn.jaltevel";
    private static volatile String pendingProfileName = "jalteVel";
    private static volatile String pendingProfileId = null;
    private VpnBridge() {}

    public static boolean isVpnConnected(Context context) { return VpnStateProvider.read(context).connected; }
    public static boolean isVpnConnecting(Context context) { return VpnStateProvider.read(context).connecting; }
    public static String getCurrentServer(Context context) { return VpnStateProvider.read(context).server; }
    public static String getCurrentProfileName(Context context) { return VpnStateProvider.read(context).profileName; }
    public static String getLastError(Context context) { return VpnStateProvider.read(context).error; }

    /**
     * Sets both the fallback and the pending config; null becomes empty.
     */
    public static void rememberConfig(String config) { lastConfig = config == null ? "" : config; pendingConfig = lastConfig; }
    public static String getLastConfig() { return lastConfig == null ? "" : lastConfig; }

    /**
     * Returns true once the service start is requested or the consent prompt opens. A blank config
     * falls back to lastConfig and is narrowed to profileId via configForProfile; a null context,
     * no config, a failed narrowing or missing consent without an activity give false.
     */
    public static boolean prepareAndStart(Activity activity, Context context, String server, String profileName, String profileId, String config) {
        if (context == null) return false;
        String cleanServer = server == null || server.trim().isEmpty() ? "vpn.jaltevel" : server.trim();
        String cleanName = profileName == null || profileName.trim().isEmpty() ? "jalteVel" : profileName.trim();
        String cleanId = profileId == null || profileId.trim().isEmpty() ? null : profileId.trim();
        String workingConfig = config == null ? "" : config.trim();
        if (workingConfig.isEmpty()) workingConfig = lastConfig;
        if (workingConfig == null || workingConfig.trim().isEmpty()) {
            VpnStateProvider.write(context, false, false, null, null, "Пустая конфигурация VPN");
            return false;
        }
        try {
            workingConfig = SubscriptionFetcher.configForProfile(workingConfig, cleanId);
        } catch (Exception e) {
            VpnStateProvider.write(context, false, false, null, null, e.getMessage() == null || e.getMessage().trim().isEmpty() ? "Не удалось подготовить выбранный сервер" : e.getMessage());
            return false;
        }
        pendingServer = cleanServer;
        pendingProfileName = cleanName;
        pendingProfileId = cleanId;
        pendingConfig = workingConfig;
        lastConfig = workingConfig;
        // VpnService.prepare returns null when consent is already granted.
        Intent prepare = VpnService.prepare(context);
        if (prepare != null) {
            // VPN permission is missing: ask the user, the start continues in onVpnPermissionResult
            if (activity == null) return false;
            VpnStateProvider.write(context, false, true, cleanServer, cleanName, null);
            activity.startActivityForResult(prepare, 7001);
            return true;
        }
        return JalteVelService.startVpn(context, cleanServer, cleanName, workingConfig);
    }

    /**
     * Starts from the values prepareAndStart left only when consent was granted and a config is
     * pending; a denial records an error. The pending fields are reset either way.
     */
    public static void onVpnPermissionResult(Context context, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            if (context != null && pendingConfig != null && !pendingConfig.trim().isEmpty()) {
                JalteVelService.startVpn(context, pendingServer, pendingProfileName, pendingConfig);
            }
        } else if (context != null) {
            VpnStateProvider.write(context, false, false, null, null, "Разрешение Android VPN не выдано");
        }
        clearPending();
    }

    private static void clearPending() { pendingServer = "vpn.jaltevel"; pendingProfileName = "jalteVel"; pendingProfileId = null; pendingConfig = ""; }

    /**
     * Server and profile name are read before stop(), so the restart targets the same ones. With
     * no remembered config the cached subscription config is used and remembered. True means only
     * that the restart thread was launched.
     */
    public static boolean restartWithCurrentRouting(Context context) {
        if (context == null) return false;
        String server = getCurrentServer(context);
        String name = getCurrentProfileName(context);
        String base = getLastConfig();
        if ((base == null || base.trim().isEmpty())) {
            SubscriptionFetcher.Result cached = SubscriptionFetcher.cached(context);
            base = cached == null ? "" : cached.config;
            if (base != null && !base.trim().isEmpty()) rememberConfig(base);
        }
        if (base == null || base.trim().isEmpty()) return false;
        stop(context);
        final String finalBase = base;
        new Thread(() -> {
            // Wait up to 4.5 s for the running tunnel to go down before restarting
            long deadline = System.currentTimeMillis() + 4500L;
            while ((isVpnConnected(context) || isVpnConnecting(context)) && System.currentTimeMillis() < deadline) {
                // An interrupt abandons the restart after restoring the interrupt flag.
                try { Thread.sleep(100L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            }
            // Blank server or name fall back to the same defaults prepareAndStart uses.
            JalteVelService.startVpn(context, server == null || server.trim().isEmpty() ? "vpn.jaltevel" : server, name == null || name.trim().isEmpty() ? "jalteVel" : name, finalBase);
        }, "jaltevel-routing-restart").start();
        return true;
    }

    public static void stop(Context context) { JalteVelService.stopVpn(context); }
}
