/*
 * Runs the VPN as a foreground service. The static startVpn and stopVpn send intents;
 * onStartCommand records the server and profile and posts a notification; startEngine then works
 * on a background thread. That thread checks the Xray JSON, builds the TUN interface, merges saved
 * runtime options and routing into the config, and starts XrayRuntime. Connection state lives in
 * static volatile fields that the getters expose, and VpnStateProvider is written at each
 * transition. A heartbeat thread rewrites the connected state every 700 ms. Failures go through
 * failConnection, and stop, revoke and destroy go through disconnectTunnel; both tear down via
 * closeEngineQuietly.
 */
package ru.jaltevel.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.system.OsConstants;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * VpnService that feeds the TUN file descriptor into a single Xray runtime.
 */
public class JalteVelService extends VpnService {
    private static final String TAG = "JalteVel";
    private static final String CHANNEL_ID = "jaltevel_vpn";
    private static final String CHANNEL_NAME = "jalteVel VPN";
    private static final String ACTION_STOP = "ru.jaltevel.client.action.STOP_VPN";

    /**
     * Static and volatile because they are written from the main thread, the engine thread and
     * failure paths, and read through the static getters from any thread.
     */
    private static volatile boolean connected = false;
    private static volatile String activeServer;
    private static volatile String activeProfileName;
    private static volatile String lastError;
    /**
     * Guards startEngine. It is set by compareAndSet there and cleared in its finally block and in
     * disconnectTunnel, so a second start arriving while one is in flight is dropped.
     */
    private static final AtomicBoolean starting = new AtomicBoolean(false);

    private ParcelFileDescriptor tunnelDescriptor;
    private XrayRuntime xrayRuntime;
    private PowerManager.WakeLock wakeLock;
    /**
     * Serialises the engine thread's start sequence with disconnectTunnel, so a stop waits for an
     * in-progress start to finish or fail before tearing down.
     */
    private final Object engineLock = new Object();
    /**
     * Set by failConnection and onRevoke. onDestroy passes its negation to disconnectTunnel, so
     * the message from a failed start or revoke survives service teardown.
     */
    private volatile boolean failedDuringStart = false;
    /**
     * Loop flag for the heartbeat thread; failConnection and disconnectTunnel clear it, ending the
     * loop within one 700 ms sleep.
     */
    private volatile boolean heartbeatRunning = false;

    public static boolean isConnected() { return connected; }
    public static boolean isStarting() { return starting.get(); }
    public static String getActiveServer() { return activeServer; }
    public static String getActiveProfileName() { return activeProfileName; }
    public static String getLastError() { return lastError; }

    /**
     * Returns true once the foreground-service intent is sent, not when the tunnel is up; the
     * outcome shows later through isConnected, isStarting and getLastError. A null server or
     * profile is replaced by a default, and a null config becomes an empty string, which
     * onStartCommand rejects as an empty configuration.
     */
    public static boolean startVpn(Context context, String server, String profileName, String xrayConfigJson) {
        if (context == null) {
            lastError = "Android Context недоступен";
            return false;
        }
        try {
            Intent intent = new Intent(context, JalteVelService.class);
            intent.putExtra("server", server == null ? "vpn.example" : server);
            intent.putExtra("profileName", profileName == null ? "jalteVel" : profileName);
            intent.putExtra("config", xrayConfigJson == null ? "" : xrayConfigJson);
            // Writes the state with the first flag false and the second true, the same pair
            // onStartCommand writes while connecting.
            VpnStateProvider.write(context, false, true, server, profileName, null);
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (Throwable error) {
            lastError = "Не удалось запустить VPN-службу: " + messageOf(error);
            VpnStateProvider.write(context, false, false, null, null, lastError);
            Log.e(TAG, lastError, error);
            return false;
        }
    }

    /**
     * Sends ACTION_STOP so that onStartCommand tears the engine down and stops the service. If
     * startService throws, stopService is tried instead, which ends in onDestroy and
     * disconnectTunnel. The stored state is cleared either way.
     */
    public static void stopVpn(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, JalteVelService.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        } catch (Throwable ignored) {
            try {
                Intent stop = new Intent(context, JalteVelService.class);
                context.stopService(stop);
            } catch (Throwable ignored2) {
            }
        }
        VpnStateProvider.write(context, false, false, null, null, null);
    }


    private static void vibrateAction(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            long[] timings = new long[]{0, 20, 35, 20};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator.hasAmplitudeControl()) {
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, new int[]{0, 190, 0, 190}, -1));
                } else {
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
                }
            } else {
                vibrator.vibrate(timings, -1);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The channel has to exist before startForeground posts on it on API 26 and newer.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after it is
     * killed. A null intent, as on a system restart, is treated as a failure because the config
     * lives only in the intent extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                // Passing true clears lastError, since a user-requested stop is not an error.
                disconnectTunnel(true);
                try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            if (intent == null) {
                failConnection("VPN-служба была перезапущена без конфигурации");
                return START_NOT_STICKY;
            }

            activeServer = valueOr(intent.getStringExtra("server"), "vpn.example");
            activeProfileName = valueOr(intent.getStringExtra("profileName"), "jalteVel");
            String xrayConfigJson = intent.getStringExtra("config");
            lastError = null;
            failedDuringStart = false;

            VpnStateProvider.write(this, false, true, activeServer, activeProfileName, null);

            // Called before the config check so that a service launched with
            // startForegroundService still goes foreground on the failure path; failConnection
            // removes the notification again.
            startForeground(1, buildNotification("Подключение…", activeProfileName));

            if (xrayConfigJson == null || xrayConfigJson.trim().isEmpty()) {
                failConnection("Пустая конфигурация VPN");
                return START_NOT_STICKY;
            }
            // Returns at once; the engine starts on its own thread.
            startEngine(xrayConfigJson);
            return START_NOT_STICKY;
        } catch (Throwable error) {
            failConnection("Ошибка запуска VPN-службы: " + messageOf(error));
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // After a failed start or a revoke the existing lastError is kept; after a normal stop it
        // is cleared.
        disconnectTunnel(!failedDuringStart);
        super.onDestroy();
    }

    /**
     * Sets the error and raises failedDuringStart, so that both disconnectTunnel(false) here and
     * the onDestroy that follows keep the message.
     */
    @Override
    public void onRevoke() {
        lastError = "Android отозвал VPN-разрешение";
        failedDuringStart = true;
        disconnectTunnel(false);
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        stopSelf();
        super.onRevoke();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Does nothing if a start is already in flight. On the engine thread it closes any previous
     * runtime and rejects a config without an outbounds array. It then reports the active network
     * as underlying, creates the TUN and clamps the MTU. The TUN fd, files directory, options and
     * saved routing go to XrayConfigBuilder before the runtime starts.
     */
    private void startEngine(String xrayConfigJson) {
        if (!starting.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> {
            synchronized (engineLock) {
                try {
                    // Closes any runtime and TUN left from an earlier start before a new
                    // descriptor is assigned.
                    closeEngineQuietly();
                    JSONObject config = new JSONObject(xrayConfigJson);
                    if (config.optJSONArray("outbounds") == null) {
                        throw new IllegalArgumentException("Провайдер прислал конфиг без outbounds");
                    }

                    bindPhysicalNetwork();
                    tunnelDescriptor = establishTun();
                    if (tunnelDescriptor == null) {
                        throw new IllegalStateException("Android не создал TUN-интерфейс");
                    }

                    SharedPreferences options = getSharedPreferences("jaltevel_runtime_options", Context.MODE_PRIVATE);
                    // Clamped to 1200..1500 with a default of 1400; for example, a stored 9000
                    // becomes 1500 and 576 becomes 1200. establishTun applies the same clamp, so
                    // the TUN MTU and the value given to the config builder match.
                    int mtu = Math.max(1200, Math.min(1500, options.getInt("mtu", 1400)));
                    String dnsMode = options.getString("dns_mode", "cloudflare_google");
                    boolean sniffing = options.getBoolean("sniffing", true);
                    boolean routeOnly = options.getBoolean("route_only", true);

                    String savedRouting = AutomationStore.getRouting(this);
                    JSONObject finalConfig = XrayConfigBuilder.build(
                            config,
                            tunnelDescriptor.getFd(),
                            getFilesDir(),
                            mtu,
                            dnsMode,
                            sniffing,
                            routeOnly,
                            savedRouting);
                    // Overwrites xray-config.json in the files directory with the merged config,
                    // indented by two spaces; write errors are only logged.
                    writeDebugConfig(finalConfig);

                    xrayRuntime = new XrayRuntime(this);
                    xrayRuntime.initialize();
                    Log.i(TAG, "Starting single Xray engine version=" + xrayRuntime.version() + " profile=" + activeProfileName + " tunFd=" + tunnelDescriptor.getFd());
                    xrayRuntime.start(finalConfig);

                    // Reached only if no step above threw; any exception goes instead to
                    // failConnection, which stops the service.
                    connected = true;
                    failedDuringStart = false;
                    lastError = null;
                    VpnStateProvider.write(this, true, false, activeServer, activeProfileName, null);
                    startHeartbeat();
                    updateNotification("VPN подключён", activeProfileName);
                } catch (Throwable error) {
                    Log.e(TAG, "Xray VPN start failed", error);
                    failConnection(messageOf(error));
                } finally {
                    // Cleared even on failure so that a later start request can run.
                    starting.set(false);
                }
            }
        }, "jaltevel-xray-engine");
        thread.start();
    }

    /**
     * Builds a full-tunnel interface: a /30 IPv4 address with a default route, plus two DNS
     * servers chosen by dns_mode. Any mode other than the two named ones, including the default
     * cloudflare_google, gives the first server of each pair. IPv6 optionally adds a /126 address
     * and a default route. It also applies keep_awake to the wake lock and returns null if
     * establish does, which startEngine reports as an error.
     */
    private ParcelFileDescriptor establishTun() throws Exception {
        SharedPreferences options = getSharedPreferences("jaltevel_runtime_options", Context.MODE_PRIVATE);
        int mtu = Math.max(1200, Math.min(1500, options.getInt("mtu", 1400)));
        String dnsMode = options.getString("dns_mode", "cloudflare_google");
        boolean ipv6 = options.getBoolean("ipv6", true);
        boolean keepAwake = options.getBoolean("keep_awake", false);

        Builder builder = new Builder();
        builder.setSession(valueOr(activeProfileName, "jalteVel"));
        builder.setMtu(mtu);

        builder.addAddress("172.19.0.1", 30);
        builder.addRoute("0.0.0.0", 0);

        if ("cloudflare".equals(dnsMode)) {
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("1.0.0.1");
        } else if ("google".equals(dnsMode)) {
            builder.addDnsServer("8.8.8.8");
            builder.addDnsServer("8.8.4.4");
        } else {
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("8.8.8.8");
        }

        if (ipv6) {
            // IPv6 setup failures are not fatal; the tunnel continues IPv4-only.
            try {
                builder.addAddress("fdfe:dcba:9876::1", 126);
                builder.addRoute("::", 0);
                builder.allowFamily(OsConstants.AF_INET6);
            } catch (Throwable ipv6Error) {
                Log.w(TAG, "IPv6 TUN setup skipped: " + ipv6Error.getMessage());
            }
        }
        builder.allowFamily(OsConstants.AF_INET);
        builder.setBlocking(true);

        // The lock is released when the option is off, so changing keep_awake takes effect on the
        // next start.
        if (keepAwake) acquireWakeLock();
        else releaseWakeLock();

        return builder.establish();
    }

    /**
     * The lock is not reference-counted, so a single release frees it; an already-held lock is
     * kept as is.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) return;
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager == null) return;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalteVel:VPN");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Throwable error) {
            Log.w(TAG, "WakeLock acquire failed: " + error.getMessage());
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {
        }
        // Cleared even when release throws, so the next acquire creates a fresh lock.
        wakeLock = null;
    }

    /**
     * Reports the current active network to the system as the tunnel's underlying network; with no
     * active network, or on error, nothing is set.
     */
    private void bindPhysicalNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            if (network != null) setUnderlyingNetworks(new Network[]{network});
        } catch (Throwable error) {
            Log.w(TAG, "Underlying network bind skipped: " + error.getMessage());
        }
    }

    private void writeDebugConfig(JSONObject config) {
        try {
            File output = new File(getFilesDir(), "xray-config.json");
            try (FileOutputStream stream = new FileOutputStream(output, false)) {
                stream.write(config.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable error) {
            Log.w(TAG, "Could not write xray-config.json: " + error.getMessage());
        }
    }

    /**
     * Shared failure path. It records the message, publishes a disconnected state carrying it,
     * closes the engine and stops the service; failedDuringStart makes the resulting onDestroy
     * keep the message instead of clearing it.
     */
    private void failConnection(String message) {
        connected = false;
        heartbeatRunning = false;
        failedDuringStart = true;
        lastError = message;
        VpnStateProvider.write(this, false, false, null, null, message);
        closeEngineQuietly();
        activeServer = null;
        activeProfileName = null;
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        stopSelf();
    }

    /**
     * Takes engineLock, so it waits for a running engine start to finish. It resets starting so a
     * stopped service is not left marked as starting. With clearError false, the current lastError
     * is written to the state store.
     */
    private void disconnectTunnel(boolean clearError) {
        synchronized (engineLock) {
            connected = false;
            heartbeatRunning = false;
            starting.set(false);
            if (clearError) lastError = null;
            VpnStateProvider.write(this, false, false, null, null, clearError ? null : lastError);
            closeEngineQuietly();
            activeServer = null;
            activeProfileName = null;
        }
    }

    /**
     * The runtime field is nulled before stop(), so a nested call sees no runtime. Each step
     * swallows its own errors, so teardown reaches the wake-lock release. With no runtime and no
     * descriptor, it only releases the wake lock.
     */
    private void closeEngineQuietly() {
        XrayRuntime runtimeToStop = xrayRuntime;
        xrayRuntime = null;
        if (runtimeToStop != null) {
            try { runtimeToStop.stop(); } catch (Throwable ignored) {}
        }
        if (tunnelDescriptor != null) {
            try { tunnelDescriptor.close(); } catch (Throwable ignored) {}
            tunnelDescriptor = null;
        }
        releaseWakeLock();
    }

    /**
     * Rewrites the connected state every 700 ms until heartbeatRunning or connected is cleared.
     * The early return stops a second call from starting another loop while one runs, and write
     * errors are ignored so that one failure does not end the loop.
     */
    private void startHeartbeat() {
        if (heartbeatRunning) return;
        heartbeatRunning = true;
        Thread thread = new Thread(() -> {
            while (heartbeatRunning && connected) {
                try {
                    VpnStateProvider.write(this, true, false, activeServer, activeProfileName, null);
                    Thread.sleep(700L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable ignored) {
                }
            }
        }, "jaltevel-heartbeat");
        thread.start();
    }

    /**
     * Walks to the deepest cause, stopping on a self-referencing cause, and falls back to the
     * class simple name when the message is null or blank. For example, a RuntimeException
     * wrapping an IOException with message "timeout" yields "timeout". The argument must be
     * non-null.
     */
    private static String messageOf(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        String message = current.getMessage();
        return message == null || message.trim().isEmpty() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Blank strings count as missing: "  " returns the fallback, while " a " is returned
     * untrimmed.
     */
    private static String valueOr(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Статус VPN-подключения jalteVel");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Reuses id 1, the startForeground id, so the foreground notification is replaced rather than
     * a second one being posted.
     */
    private void updateNotification(String title, String profileName) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(1, buildNotification(title, profileName));
    }

    /**
     * Tapping the notification opens MainActivity, and setOngoing keeps it from being swiped away.
     * The text is the title alone when the profile is blank; otherwise the title and profile are
     * joined with a bullet.
     */
    private Notification buildNotification(String title, String profileName) {
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String profile = profileName == null || profileName.trim().isEmpty() ? title : title + " • " + profileName;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("jalteVel")
                .setContentText(profile)
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
