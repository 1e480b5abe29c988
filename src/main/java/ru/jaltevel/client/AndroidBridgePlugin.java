/*
 * Exposes native Android features to the web layer as a Capacitor plugin named "JalteVel". It
 * covers QR scanning through an activity result, opening links, haptics, storing runtime options,
 * VPN start, stop and status through VpnBridge, subscription import and refresh through
 * SubscriptionFetcher, and reachability and latency probes. Blocking jobs (profile switch,
 * subscription fetches, internet check, ping collection) go to one single-thread executor, so they
 * run one at a time off the calling thread. Individual pings fan out onto a 12-thread pool. A
 * shared generation counter and a set of open sockets let cancelPing, or a newer pingProfiles,
 * abandon an older ping run. buildLibrary turns a fetcher Result into the
 * profiles-and-subscriptions shape returned by import, update and getLibrary.
 */
package ru.jaltevel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@CapacitorPlugin(name = "JalteVel")
public class AndroidBridgePlugin extends Plugin {
    /**
     * Name of the preferences file that setRuntimeOptions writes, opened with MODE_PRIVATE.
     */
    private static final String RUNTIME_PREFS = "jaltevel_runtime_options";
    /**
     * Single worker, so every executor.execute job in this class queues behind the others: a slow
     * subscription fetch delays a later switchProfile, checkInternet or pingProfiles collection.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Up to 12 pingOne tasks run at once; further outbounds wait in the pool's queue.
     */
    private final ExecutorService pingExecutor = Executors.newFixedThreadPool(12);
    /**
     * Incremented by each pingProfiles and by cancelPing; a ping run compares the value it
     * captured with the current one to learn it was superseded.
     */
    private final AtomicInteger pingGeneration = new AtomicInteger(0);
    /**
     * Sockets currently connecting in tcpProbe. The set is concurrent so cancelPing can close them
     * while pool threads add and remove entries.
     */
    private final Set<Socket> activePingSockets = ConcurrentHashMap.newKeySet();

    /**
     * A rebuilt bridge makes a new plugin, so this one's threads end once their queued work is done.
     */
    @Override
    protected void handleOnDestroy() {
        executor.shutdown();
        pingExecutor.shutdown();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void scanQr(PluginCall call) {
        Intent intent = new Intent(getActivity(), KptQrScannerActivity.class);
        // The name "qrScannerResult" must match the @ActivityCallback method below; Capacitor
        // keeps the call until the scanner activity returns.
        startActivityForResult(call, intent, "qrScannerResult");
    }

    @ActivityCallback
    private void qrScannerResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result == null ? null : result.getData();
        // Success needs RESULT_OK, a result intent and a non-blank "qr_value"; the value is
        // trimmed before it is returned.
        if (result != null && result.getResultCode() == Activity.RESULT_OK && data != null) {
            String value = data.getStringExtra("qr_value");
            if (value != null && !value.trim().isEmpty()) {
                JSObject ok = new JSObject();
                ok.put("success", true);
                ok.put("rawValue", value.trim());
                call.resolve(ok);
                return;
            }
        }
        // Every other outcome resolves rather than rejects, with success false; cancelled is true
        // when no non-blank "qr_error" came back, and error is then "".
        String error = data == null ? null : data.getStringExtra("qr_error");
        JSObject failed = new JSObject();
        failed.put("success", false);
        failed.put("cancelled", error == null || error.trim().isEmpty());
        failed.put("error", error == null ? "" : error);
        call.resolve(failed);
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String value = call.getString("url", "");
        if (!value.startsWith("https://") && !value.startsWith("http://")) {
            call.resolve(new JSObject().put("success", false).put("error", "Некорректная ссылка"));
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            // The flag lets startActivity run from getContext(), which need not be an activity
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve(new JSObject().put("success", true));
        } catch (Throwable error) {
            // Failures such as no handler for the intent are reported in the result, with a fixed
            // message when the exception has none.
            call.resolve(new JSObject().put("success", false).put("error", error.getMessage() == null ? "Не удалось открыть ссылку" : error.getMessage()));
        }
    }

    @PluginMethod
    public void haptic(PluginCall call) {
        try {
            // Duration is clamped to 8..80 ms and amplitude to 1..255, so duration 200 becomes 80
            // and amplitude 0 becomes 1; the defaults are 18 and 145.
            int duration = Math.max(8, Math.min(80, call.getInt("duration", 18)));
            int amplitude = Math.max(1, Math.min(255, call.getInt("amplitude", 145)));
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // On API 26 and later a one-shot effect is used, with DEFAULT_AMPLITUDE when the
                // motor cannot vary strength; older devices only accept a duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int effectAmplitude = vibrator.hasAmplitudeControl() ? amplitude : VibrationEffect.DEFAULT_AMPLITUDE;
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, effectAmplitude));
                } else {
                    vibrator.vibrate(duration);
                }
            }
            // success is also true when the device has no vibrator, because nothing was attempted.
            call.resolve(new JSObject().put("success", true));
        } catch (Throwable error) {
            call.resolve(new JSObject().put("success", false));
        }
    }

    @PluginMethod
    public void setRuntimeOptions(PluginCall call) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE).edit();
        // Only the MTU is range-checked, to 1200..1500 with a default of 1400, so 9000 is stored
        // as 1500; the other values are stored as given or defaulted.
        editor.putInt("mtu", Math.max(1200, Math.min(1500, call.getInt("mtu", 1400))));
        editor.putString("dns_mode", call.getString("dnsMode", "cloudflare_google"));
        editor.putBoolean("keep_awake", call.getBoolean("keepAwake", false));
        editor.putBoolean("ipv6", call.getBoolean("ipv6", true));
        editor.putBoolean("send_hwid", call.getBoolean("sendHwid", true));
        editor.putBoolean("sniffing", call.getBoolean("sniffing", true));
        editor.putBoolean("route_only", call.getBoolean("routeOnly", true));
        // apply() writes asynchronously, so the resolve below does not wait for the disk write.
        editor.apply();
        call.resolve(new JSObject().put("success", true));
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        JSObject info = new JSObject();
        info.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        info.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        // The first supported ABI is the device's preferred one; "unknown" covers a null or empty
        // list.
        info.put("abi", Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown");
        call.resolve(info);
    }

    @PluginMethod
    public void switchProfile(PluginCall call) {
        String server = call.getString("server", "vpn.jaltevel");
        String profileName = call.getString("profileName", "jalteVel");
        String profileId = call.getString("profileId", null);
        // Runs on the single worker so the stop-and-wait loop below does not block the plugin
        // thread.
        executor.execute(() -> {
            try {
                // The config comes from the remembered config, then from the cached subscription;
                // a cached config is remembered for later calls, and with no cache "" is passed
                // on.
                String config = VpnBridge.getLastConfig();
                if (config == null || config.trim().isEmpty()) {
                    SubscriptionFetcher.Result cached = SubscriptionFetcher.cached(getContext());
                    config = cached == null ? "" : cached.config;
                    if (config != null && !config.trim().isEmpty()) VpnBridge.rememberConfig(config);
                }

                // Wait briefly for the previous tunnel to shut down before starting the new one
                VpnBridge.stop(getContext());
                // Polls every 100 ms for up to 4.5 s until the tunnel is neither connected nor
                // connecting; at the deadline the start goes ahead regardless.
                long deadline = System.currentTimeMillis() + 4500;
                while ((VpnBridge.isVpnConnected(getContext()) || VpnBridge.isVpnConnecting(getContext())) && System.currentTimeMillis() < deadline) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and stops waiting, but the start below is
                        // still attempted.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // success and accepted carry the same value; the state flags below are a snapshot
                // read right after the start request.
                boolean accepted = VpnBridge.prepareAndStart(getActivity(), getContext(), server, profileName, profileId, config);
                JSObject result = new JSObject();
                result.put("success", accepted);
                result.put("accepted", accepted);
                result.put("connected", VpnBridge.isVpnConnected(getContext()));
                result.put("connecting", VpnBridge.isVpnConnecting(getContext()));
                result.put("error", VpnBridge.getLastError(getContext()));
                call.resolve(result);
            } catch (Throwable error) {
                // Unlike connect, an exception here rejects the call instead of resolving with
                // flags.
                call.reject(error.getMessage() == null ? "Не удалось переключить сервер" : error.getMessage());
            }
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String server = call.getString("server", "vpn.jaltevel");
        String profileName = call.getString("profileName", "jalteVel");
        String config = call.getString("config", "");
        // The fallback order is the call's config, then the remembered config, then the cached
        // subscription, which is remembered when used.
        if (config == null || config.trim().isEmpty()) config = VpnBridge.getLastConfig();
        if (config == null || config.trim().isEmpty()) {
            SubscriptionFetcher.Result cached = SubscriptionFetcher.cached(getContext());
            if (cached != null && cached.config != null && !cached.config.trim().isEmpty()) {
                config = cached.config;
                VpnBridge.rememberConfig(config);
            }
        }
        String profileId = call.getString("profileId", null);
        boolean accepted;
        try {
            // connect runs on the calling thread rather than the executor, so it does not queue
            // behind fetches or pings.
            accepted = VpnBridge.prepareAndStart(getActivity(), getContext(), server, profileName, profileId, config);
        } catch (Throwable error) {
            String message = error.getMessage();
            // The exception's class name is used when its message is null or blank, so the error
            // text is never just the prefix.
            if (message == null || message.trim().isEmpty()) message = error.getClass().getSimpleName();
            JSObject failed = new JSObject();
            failed.put("success", false);
            failed.put("accepted", false);
            failed.put("connected", false);
            failed.put("connecting", false);
            failed.put("error", "Ошибка запуска VPN: " + message);
            call.resolve(failed);
            return;
        }
        JSObject result = new JSObject();
        result.put("success", accepted);
        result.put("accepted", accepted);
        result.put("connected", VpnBridge.isVpnConnected(getContext()));
        result.put("connecting", VpnBridge.isVpnConnecting(getContext()));
        // server and profileName are read back from VpnBridge rather than echoed from the
        // arguments.
        result.put("server", VpnBridge.getCurrentServer(getContext()));
        result.put("profileName", VpnBridge.getCurrentProfileName(getContext()));
        result.put("error", VpnBridge.getLastError(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // connected is reported false straight after stop, without checking the tunnel state.
        VpnBridge.stop(getContext());
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("connected", false);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("connected", VpnBridge.isVpnConnected(getContext()));
        result.put("connecting", VpnBridge.isVpnConnecting(getContext()));
        result.put("server", VpnBridge.getCurrentServer(getContext()));
        result.put("profileName", VpnBridge.getCurrentProfileName(getContext()));
        result.put("error", VpnBridge.getLastError(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void importText(PluginCall call) {
        // The "text" argument is handed to fetch as the subscription address.
        String url = call.getString("text", "");
        executor.execute(() -> {
            try {
                SubscriptionFetcher.Result result = SubscriptionFetcher.fetch(getContext(), url);
                // The fetched config becomes the one that connect and switchProfile fall back to.
                VpnBridge.rememberConfig(result.config);
                JSObject library = buildLibrary(result);
                JSObject response = new JSObject();
                // added is the fetcher's usable count; duplicates and skipped are always 0.
                response.put("added", result.usable);
                response.put("duplicates", 0);
                response.put("skipped", 0);
                response.put("subscriptionName", result.name);
                response.put("library", library);
                call.resolve(response);
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Не удалось загрузить подписку" : error.getMessage());
            }
        });
    }

    /**
     * Each usable outbound becomes a profile: id and name are its tag, address is its server, port
     * comes from primaryPort, kind from type, and network from transport.type with "tcp" as the
     * default.
     */
    private JSObject buildLibrary(SubscriptionFetcher.Result result) {
        JSArray profiles = new JSArray();
        for (int i = 0; i < result.outbounds.length(); i++) {
            JSONObject outbound = result.outbounds.optJSONObject(i);
            if (!SubscriptionFetcher.isUsable(outbound)) continue;
            // i counts every outbound, skipped ones included, so a fallback tag such as "server-3"
            // matches the tag pingProfiles builds for the same entry.
            String tag = outbound.optString("tag", "server-" + i);
            JSObject profile = new JSObject();
            profile.put("id", tag);
            profile.put("name", tag);
            profile.put("address", outbound.optString("server", ""));
            profile.put("port", SubscriptionFetcher.primaryPort(outbound));
            profile.put("protocol", new JSObject().put("kind", outbound.optString("type", "unknown")));
            JSONObject transport = outbound.optJSONObject("transport");
            profile.put("stream", new JSObject().put("network", transport == null ? "tcp" : transport.optString("type", "tcp")));
            profiles.put(profile);
        }

        JSObject subscription = new JSObject();
        // The subscription url also serves as its id; the list always holds exactly this one
        // subscription.
        subscription.put("id", result.url);
        subscription.put("name", result.name);
        subscription.put("url", result.url);
        JSObject usage = new JSObject();
        usage.put("upload", result.upload);
        usage.put("download", result.download);
        usage.put("total", result.total);
        usage.put("expire", result.expire);
        // -1 marks an unknown figure; used is the sum only when both parts are known, so 300 up
        // plus 700 down gives 1000.
        usage.put("used", result.upload >= 0 && result.download >= 0 ? result.upload + result.download : -1);
        // remaining is floored at 0: a total of 5000 with 1000 used gives 4000, while 6000 used
        // gives 0.
        usage.put("remaining", result.total >= 0 && result.upload >= 0 && result.download >= 0 ? Math.max(0, result.total - result.upload - result.download) : -1);
        subscription.put("usage", usage);

        JSObject library = new JSObject();
        library.put("profiles", profiles);
        library.put("subscriptions", new JSArray().put(subscription));
        // The first profile is selected by default, and null when there are no profiles.
        library.put("selectedId", profiles.length() > 0 ? profiles.optJSONObject(0).optString("id") : null);
        library.put("autoSelect", false);
        return library;
    }

    @PluginMethod
    public void updateSubscription(PluginCall call) {
        executor.execute(() -> {
            try {
                SubscriptionFetcher.Result result = SubscriptionFetcher.refresh(getContext());
                VpnBridge.rememberConfig(result.config);
                // Resolves with the library object itself, whereas updateAllSubscriptions wraps it
                // with counts.
                call.resolve(buildLibrary(result));
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Не удалось обновить подписку" : error.getMessage());
            }
        });
    }

    @PluginMethod
    public void updateAllSubscriptions(PluginCall call) {
        executor.execute(() -> {
            try {
                SubscriptionFetcher.Result result = SubscriptionFetcher.refresh(getContext());
                VpnBridge.rememberConfig(result.config);
                JSObject response = new JSObject();
                // The counts are fixed at 1 and 0 because only one subscription is refreshed; a
                // failure rejects instead of reporting failed 1.
                response.put("updated", 1);
                response.put("failed", 0);
                response.put("library", buildLibrary(result));
                call.resolve(response);
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Не удалось обновить подписку" : error.getMessage());
            }
        });
    }

    @PluginMethod
    public void clearSubscription(PluginCall call) {
        try {
            // The tunnel is stopped first; both the cache and the remembered config are then
            // cleared, because connect and switchProfile fall back to each of them.
            VpnBridge.stop(getContext());
            SubscriptionFetcher.clear(getContext());
            VpnBridge.rememberConfig("");
            JSObject response = new JSObject();
            response.put("success", true);
            call.resolve(response);
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "Не удалось удалить подписку" : error.getMessage());
        }
    }

    @PluginMethod
    public void shareText(PluginCall call) {
        try {
            String title = call.getString("title", "jalteVel");
            String text = call.getString("text", "");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser title repeats the subject; NEW_TASK serves the same purpose as in
            // openExternalUrl.
            Intent chooser = Intent.createChooser(send, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve(new JSObject().put("success", true));
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "Не удалось открыть меню отправки" : error.getMessage());
        }
    }

    @PluginMethod
    public void previewConfig(PluginCall call) {
        String config = VpnBridge.getLastConfig();
        JSObject preview = new JSObject();
        // Both keys carry the same remembered config, but only xray turns null into "".
        preview.put("xray", config == null ? "" : config);
        preview.put("singbox", config);
        call.resolve(preview);
    }

    @PluginMethod
    public void getLibrary(PluginCall call) {
        // Reads only the cached result, with no network access.
        SubscriptionFetcher.Result cached = SubscriptionFetcher.cached(getContext());
        if (cached == null) {
            // With no cache this returns the same top-level keys as buildLibrary, with empty
            // lists.
            JSObject empty = new JSObject();
            empty.put("profiles", new JSArray());
            empty.put("subscriptions", new JSArray());
            empty.put("selectedId", null);
            empty.put("autoSelect", false);
            call.resolve(empty);
            return;
        }
        // Also re-seeds the remembered config from the cache, so a later connect can fall back to
        // it.
        VpnBridge.rememberConfig(cached.config);
        call.resolve(buildLibrary(cached));
    }

    @PluginMethod
    public void consumeAutomationEvent(PluginCall call) {
        // The two-element result is read as action then message; routing is fetched separately.
        String[] event = AutomationStore.consume(getContext());
        JSObject result = new JSObject();
        result.put("action", event[0]);
        result.put("message", event[1]);
        result.put("routing", AutomationStore.getRouting(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void cancelPing(PluginCall call) {
        // The new generation makes running pings and the pingProfiles collector treat themselves
        // as cancelled; closing the sockets makes pending connects fail now instead of at their
        // timeout.
        pingGeneration.incrementAndGet();
        for (Socket socket : activePingSockets) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        activePingSockets.clear();
        call.resolve(new JSObject().put("success", true));
    }

    @PluginMethod
    public void checkInternet(PluginCall call) {
        // The primary timeout is clamped to 300..2500 ms (default 850) and the fallback to
        // 300..2000 ms (default 650).
        int timeout = Math.max(300, Math.min(2500, call.getInt("timeoutMs", 850)));
        int fallbackTimeout = Math.max(300, Math.min(2000, call.getInt("fallbackTimeoutMs", 650)));
        String primary = call.getString("url", "https://www.gstatic.com/generate_204");
        String fallback = call.getString("fallbackUrl", "https://cp.cloudflare.com/generate_204");
        executor.execute(() -> {
            long started = System.nanoTime();
            ProbeResult result = probeInternet(primary, timeout);
            // The fallback is tried only after the primary fails, so latency covers both attempts:
            // a full 850 ms primary timeout plus a 120 ms fallback reports about 970.
            if (!result.success) result = probeInternet(fallback, fallbackTimeout);
            JSObject response = new JSObject();
            response.put("success", result.success);
            response.put("code", result.code);
            response.put("latencyMs", Math.max(1L, (System.nanoTime() - started) / 1_000_000L));
            // error is JSON null on success, and endpoint names the URL that gave the final
            // result.
            response.put("error", result.success ? JSONObject.NULL : result.error);
            response.put("endpoint", result.url);
            call.resolve(response);
        });
    }

    /**
     * Any status from 200 to 399 counts as success; exceptions, including timeouts and malformed
     * URLs, give code -1 instead of propagating.
     */
    private ProbeResult probeInternet(String rawUrl, int timeout) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(rawUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", "jalteVel/1.2.0 traffic-check");
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 400;
            return new ProbeResult(ok, code, rawUrl, ok ? "" : "HTTP " + code);
        } catch (Throwable error) {
            return new ProbeResult(false, -1, rawUrl, error.getMessage() == null ? "Нет интернет-трафика" : error.getMessage());
        } finally {
            // disconnect runs whether or not a status code was read.
            if (connection != null) connection.disconnect();
        }
    }

    @PluginMethod
    public void pingProfiles(PluginCall call) {
        // Each run gets a new generation; older runs notice the change and stop
        int generation = pingGeneration.incrementAndGet();
        // The timeout is clamped to 250..5000 ms, with a default of 1200.
        int timeout = Math.max(250, Math.min(5000, call.getInt("timeoutMs", 1200)));
        String method = call.getString("method", "tcp");
        String httpUrl = call.getString("url", "https://www.gstatic.com/generate_204");
        // The collector runs on the single worker while each probe runs on pingExecutor.
        executor.execute(() -> {
            JSArray results = new JSArray();
            SubscriptionFetcher.Result cached = SubscriptionFetcher.cached(getContext());
            if (cached == null) {
                // With no cached subscription the call resolves with an empty, non-cancelled
                // result.
                call.resolve(new JSObject().put("results", results).put("cancelled", false));
                return;
            }
            // An empty or missing ids list means every usable outbound is pinged; otherwise only
            // outbounds whose tags are in the set.
            Set<String> ids = new HashSet<>();
            JSArray requested = call.getArray("ids", new JSArray());
            for (int i = 0; i < requested.length(); i++) ids.add(requested.optString(i));
            List<Future<JSObject>> futures = new ArrayList<>();
            for (int i = 0; i < cached.outbounds.length(); i++) {
                JSONObject outbound = cached.outbounds.optJSONObject(i);
                if (!SubscriptionFetcher.isUsable(outbound)) continue;
                // Tags are derived exactly as in buildLibrary, so ids taken from the library
                // select the same outbounds.
                final String tag = outbound.optString("tag", "server-" + i);
                if (!ids.isEmpty() && !ids.contains(tag)) continue;
                final String host = outbound.optString("server", "");
                final int port = SubscriptionFetcher.primaryPort(outbound);
                futures.add(pingExecutor.submit(() -> pingOne(tag, host, port, method, httpUrl, timeout, generation)));
            }
            // Results are gathered in submission order, so the output follows outbound order
            // whichever probe finishes first.
            for (Future<JSObject> future : futures) {
                // After a generation change the collector stops waiting and returns what it has
                // with cancelled true; the remaining futures still run, but their items are
                // dropped.
                if (generation != pingGeneration.get()) break;
                try {
                    JSObject item = future.get();
                    if (item != null) results.put(item);
                } catch (Exception ignored) {
                }
            }
            boolean cancelled = generation != pingGeneration.get();
            call.resolve(new JSObject().put("results", results).put("cancelled", cancelled));
        });
    }

    /**
     * Checks the generation before and after probing, so a superseded run reports cancelled
     * instead of a latency.
     */
    private JSObject pingOne(String id, String host, int port, String method, String httpUrl, int timeout, int generation) {
        JSObject item = new JSObject();
        item.put("id", id);
        if (generation != pingGeneration.get()) {
            item.put("latencyMs", JSONObject.NULL);
            item.put("cancelled", true);
            return item;
        }
        long started = System.nanoTime();
        try {
            // "icmp" uses isReachable and ignores the port; every other method starts with a TCP
            // connect.
            if ("icmp".equalsIgnoreCase(method)) {
                InetAddress address = InetAddress.getByName(host);
                if (!address.isReachable(timeout)) throw new IOException("ICMP timeout");
            } else {
                tcpProbe(host, port, timeout, generation);
                if ("incy".equalsIgnoreCase(method)) {
                    // "incy" adds a second connect with half the timeout but at least 250 ms, so
                    // 1200 becomes 600 and 400 becomes 250; the latency covers both connects.
                    tcpProbe(host, port, Math.max(250, timeout / 2), generation);
                } else if ("http_get".equalsIgnoreCase(method) || "http_head".equalsIgnoreCase(method)) {
                    // The HTTP methods time a request to httpUrl, not to the server, after the TCP
                    // connect, so the latency is the connect time plus that round trip.
                    httpProbe(httpUrl, "http_head".equalsIgnoreCase(method) ? "HEAD" : "GET", timeout);
                }
            }
            if (generation != pingGeneration.get()) {
                item.put("latencyMs", JSONObject.NULL);
                item.put("cancelled", true);
                return item;
            }
            // Measured from before the first probe and floored at 1 ms.
            long latency = Math.max(1L, (System.nanoTime() - started) / 1_000_000L);
            item.put("latencyMs", latency);
            item.put("error", JSONObject.NULL);
        } catch (Exception error) {
            item.put("latencyMs", JSONObject.NULL);
            // Sockets closed by cancelPing surface here as exceptions, so a failure after a
            // generation change is labelled as cancelled instead of unreachable.
            item.put("error", generation == pingGeneration.get() ? "Сервер недоступен" : "Отменено");
        }
        return item;
    }

    /**
     * Registering the socket before connect lets cancelPing close it mid-connect; finally
     * unregisters and closes it whether the connect succeeded, timed out or was cut off.
     */
    private void tcpProbe(String host, int port, int timeout, int generation) throws Exception {
        if (generation != pingGeneration.get()) throw new IOException("cancelled");
        Socket socket = new Socket();
        activePingSockets.add(socket);
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } finally {
            activePingSockets.remove(socket);
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Redirects are not followed and any positive status passes, so a 404 or 500 still counts as a
     * response; only a code of 0 or less, or an exception, fails.
     */
    private void httpProbe(String address, String method, int timeout) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "jalteVel/1.2.0");
            int code = connection.getResponseCode();
            if (code <= 0) throw new IOException("HTTP test failed");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Immutable outcome of probeInternet: code -1 means no HTTP response, and error is "" on
     * success.
     */
    private static final class ProbeResult {
        final boolean success;
        final int code;
        final String url;
        final String error;

        ProbeResult(boolean success, int code, String url, String error) {
            this.success = success;
            this.code = code;
            this.url = url;
            this.error = error;
        }
    }
}
