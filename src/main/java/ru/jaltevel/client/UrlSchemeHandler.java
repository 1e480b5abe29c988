/*
 * Turns deep-link intents with the jaltevel, incy or ru.jaltevel.client schemes into VPN actions.
 * handleIntent checks the scheme, parseCommand splits the URI into a command word, a raw payload
 * and path segments, and a switch dispatches to subscription or config import, connect,
 * disconnect, toggle or routing updates. Imports run on one background executor, while the other
 * commands run on the calling thread. Outcomes and failures become events through
 * AutomationStore.push, and MainActivity is notified on the UI thread after imports and routing
 * changes. The intent's data is cleared once a command is parsed, so a later call with the same
 * intent returns early.
 */
package ru.jaltevel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UrlSchemeHandler {
    /**
     * One worker thread serves every import, so imports run one at a time in submission order;
     * nothing here shuts it down.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private UrlSchemeHandler() {
    }

    /**
     * A null intent, missing data, a foreign scheme or a missing context return without clearing
     * the data. From parsing onward the data is always cleared, and an exception from any command
     * becomes an error event instead of propagating.
     */
    static void handleIntent(final Activity activity, Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        // safe() keeps a URI without a scheme from throwing, and lowercasing makes the scheme
        // match case-insensitive.
        String scheme = safe(data.getScheme()).toLowerCase(Locale.ROOT);
        if (!"jaltevel".equals(scheme) && !"incy".equals(scheme) && !"ru.jaltevel.client".equals(scheme)) return;

        final Context context = activity == null ? null : activity.getApplicationContext();
        if (context == null) return;

        ParsedCommand command = parseCommand(data);
        if (command.command.isEmpty()) {
            AutomationStore.push(context, "error", "Неизвестная URL-схема");
            intent.setData(null);
            return;
        }

        try {
            switch (command.command) {
                case "add":
                    // The text after add/ wins over the url or source query parameters; the first
                    // non-blank one is taken.
                    String rawUrl = firstNonEmpty(command.payload, data.getQueryParameter("url"), data.getQueryParameter("source"));
                    if (rawUrl.trim().isEmpty()) throw new IllegalArgumentException("Не передан URL подписки");
                    // normalizeSubscriptionUrl runs on this thread, so a malformed URL fails into
                    // the catch below, while fetch failures are reported later from the executor.
                    importAsync(activity, context, normalizeSubscriptionUrl(rawUrl), true);
                    break;
                case "import":
                    String rawConfig = firstNonEmpty(command.payload, data.getQueryParameter("data"), data.getQueryParameter("config"));
                    if (rawConfig.trim().isEmpty()) throw new IllegalArgumentException("Не переданы данные конфигурации");
                    // Config data arrives as base64 in either alphabet and is decoded here, before
                    // the background import.
                    importAsync(activity, context, decodeBase64Flexible(rawConfig), false);
                    break;
                case "open":
                case "connect":
                    connectDefault(activity, context);
                    break;
                case "close":
                case "disconnect":
                    VpnBridge.stop(context);
                    AutomationStore.push(context, command.command, "VPN отключён через URL-схему");
                    break;
                case "toggle":
                    // A tunnel that is still connecting counts as on, so a second toggle during
                    // startup stops it.
                    if (VpnBridge.isVpnConnected(context) || VpnBridge.isVpnConnecting(context)) {
                        VpnBridge.stop(context);
                        AutomationStore.push(context, "toggle", "VPN отключён через URL-схему");
                    } else {
                        connectDefault(activity, context);
                    }
                    break;
                case "routing":
                    handleRouting(activity, context, command.routingSegments, command.payload);
                    break;
                default:
                    AutomationStore.push(context, "error", "Неизвестная URL-схема: " + command.command);
                    break;
            }
        } catch (Exception e) {
            pushError(context, e);
        }
        intent.setData(null);
    }

    /**
     * Queues the import and returns at once. A failure is reported as an error event, and
     * MainActivity is notified on the UI thread whether the import succeeded or not.
     * forceSubscriptionEvent picks the add or import event type and the matching messages.
     */
    private static void importAsync(final Activity activity, final Context context, final String value, final boolean forceSubscriptionEvent) {
        EXECUTOR.execute(() -> {
            try {
                importSource(context, value, forceSubscriptionEvent);
            } catch (Exception e) {
                pushError(context, e);
            }
            if (activity != null) activity.runOnUiThread(() -> {
                if (activity instanceof MainActivity) ((MainActivity) activity).notifyUrlSchemeEvent();
            });
        });
    }

    /**
     * Starts the VPN from the cached subscription, with no network fetch, using the first outbound
     * that SubscriptionFetcher.isUsable accepts. The outbound's tag serves as both profile name
     * and profile id, falling back to the subscription name, and its server falls back to
     * vpn.jaltevel. A false return from prepareAndStart becomes an exception so handleIntent
     * reports it.
     */
    private static void connectDefault(Activity activity, Context context) throws Exception {
        SubscriptionFetcher.Result result = SubscriptionFetcher.cached(context);
        if (result == null || result.outbounds == null || result.outbounds.length() == 0) {
            throw new IllegalArgumentException("Сначала добавьте подписку или конфигурацию");
        }
        JSONObject selected = null;
        for (int i = 0; i < result.outbounds.length(); i++) {
            selected = result.outbounds.optJSONObject(i);
            if (SubscriptionFetcher.isUsable(selected)) break;
            // Resetting on each rejected entry leaves selected null when no outbound qualifies.
            selected = null;
        }
        if (selected == null) throw new IllegalArgumentException("В подписке нет рабочих серверов");
        String tag = safe(selected.optString("tag", result.name));
        String server = safe(selected.optString("server", "vpn.jaltevel"));
        // Makes the cached config the fallback that prepareAndStart uses if result.config is
        // blank.
        VpnBridge.rememberConfig(result.config);
        if (!VpnBridge.prepareAndStart(activity, context, server, tag, tag, result.config)) {
            throw new IllegalArgumentException("Не удалось запустить VPN");
        }
        AutomationStore.push(context, "connect", "VPN запускается через URL-схему");
    }

    /**
     * Runs on the executor thread. The source, a subscription URL or decoded config text, goes
     * through SubscriptionFetcher.fetch, and its config becomes the remembered one, so a later
     * connect or routing restart uses it.
     */
    private static void importSource(Context context, String value, boolean forceSubscriptionEvent) throws Exception {
        String source = safe(value).trim();
        if (source.isEmpty()) throw new IllegalArgumentException(forceSubscriptionEvent ? "Пустой URL подписки" : "Пустая конфигурация");
        SubscriptionFetcher.Result result = SubscriptionFetcher.fetch(context, source);
        VpnBridge.rememberConfig(result.config);
        AutomationStore.push(context, forceSubscriptionEvent ? "add" : "import",
                (forceSubscriptionEvent ? "Подписка добавлена: " : "Конфигурация импортирована: ") + result.name);
    }

    /**
     * Accepts path segments routing/<mode>/<base64> or, with fewer than two segments, the raw
     * payload <mode>/<base64> split at its first slash. Mode add only saves the rules; onadd also
     * restarts a running or connecting tunnel. The decoded payload must normalize to a non-empty
     * rules array before it is saved.
     */
    private static void handleRouting(Activity activity, Context context, List<String> segments, String singlePayload) throws Exception {
        String mode;
        String encoded;
        if (segments.isEmpty()) { mode = ""; encoded = ""; } else { mode = safe(segments.get(0)).toLowerCase(Locale.ROOT); }
        // Base64 can contain '/', which splits it across segments; for routing/add/ab/cd the
        // segments [add, ab, cd] give mode add and encoded ab/cd.
        if (segments.size() >= 2) encoded = joinSegments(segments, 1);
        else {
            // Single payload form: "<mode>/<base64 routing>"
            encoded = decodeComponent(singlePayload);
            int slash = encoded.indexOf('/');
            if (slash >= 0) {
                mode = encoded.substring(0, slash).trim().toLowerCase(Locale.ROOT);
                encoded = encoded.substring(slash + 1);
            } else throw new IllegalArgumentException("Не переданы маршруты");
        }
        // Only add and onadd pass, compared after lowercasing.
        boolean applyNow = "onadd".equals(mode);
        if (!"add".equals(mode) && !applyNow) throw new IllegalArgumentException("Неизвестная команда маршрутизации");
        JSONObject routing = XrayConfigBuilder.normalizeRoutingPayload(decodeBase64Flexible(encoded));
        if (routing == null || routing.optJSONArray("rules") == null || routing.optJSONArray("rules").length() == 0) throw new IllegalArgumentException("Маршрутизация не содержит применимых правил");
        AutomationStore.saveRouting(context, routing.toString());
        int count = routing.optJSONArray("rules").length();
        boolean restarted = false;
        // When no tunnel is up or starting, or restartWithCurrentRouting declines, the saved rules
        // wait for the next connect.
        if (applyNow) {
            restarted = (VpnBridge.isVpnConnected(context) || VpnBridge.isVpnConnecting(context)) && VpnBridge.restartWithCurrentRouting(context);
        }
        AutomationStore.push(context, "routing", applyNow ? (restarted ? "Маршрутизация применена: " + count + " правил. VPN переподключается" : "Маршрутизация применена: " + count + " правил") : "Маршрутизация сохранена: " + count + " правил. Будет применена при следующем подключении");
        // The save is synchronous here, so this notification is posted straight from the caller's
        // thread.
        if (activity != null) activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).notifyUrlSchemeEvent();
        });
    }

    private static ParsedCommand parseCommand(Uri uri) {
        String raw = safe(uri.toString()).trim();
        int schemePos = raw.indexOf(':');
        if (schemePos >= 0 && schemePos + 1 < raw.length()) raw = raw.substring(schemePos + 1);
        while (raw.startsWith("//")) raw = raw.substring(2);
        while (raw.startsWith("/")) raw = raw.substring(1);
        int slash = raw.indexOf('/'), q = raw.indexOf('?'), hash = raw.indexOf('#');
        int end = raw.length();
        if (slash >= 0) end = Math.min(end, slash);
        if (q >= 0) end = Math.min(end, q);
        if (hash >= 0) end = Math.min(end, hash);
        String command = end > 0 ? raw.substring(0, end).trim().toLowerCase(Locale.ROOT) : "";
        String payload = "";
        // A payload is taken only when the slash directly ends the command, so in add?url=a/b the
        // slash inside the query yields none.
        if (slash >= 0 && slash == command.length()) payload = raw.substring(slash + 1);
        List<String> segments = uri.getPathSegments();
        // When the raw text gives no command but Uri reports path segments, the first segment
        // becomes the command and the payload is whatever follows command/ in the raw text.
        if (command.isEmpty() && segments != null && !segments.isEmpty()) {
            command = safe(segments.get(0)).trim().toLowerCase(Locale.ROOT);
            String marker = command + "/";
            int m = raw.toLowerCase(Locale.ROOT).indexOf(marker.toLowerCase(Locale.ROOT));
            if (m >= 0) payload = raw.substring(m + marker.length());
        }
        if (segments == null) segments = Collections.emptyList();
        List<String> routingSegments = !segments.isEmpty() && command.equalsIgnoreCase(segments.get(0)) ? segments.subList(1, segments.size()) : segments;
        return new ParsedCommand(command, payload, routingSegments);
    }

    private static String normalizeSubscriptionUrl(String value) {
        String url = safe(value).trim();
        for (int i = 0; i < 3 && !url.startsWith("http://") && !url.startsWith("https://"); i++) {
            String decoded = decodeComponent(url).trim();
            if (decoded.equals(url)) break;
            url = decoded;
        }
        if ("{url}".equalsIgnoreCase(url) || "%7burl%7d".equalsIgnoreCase(url)) throw new IllegalArgumentException("В jaltevel://add/{url} нужно подставить реальную ссылку подписки вместо {url}");
        if ((url.startsWith("{") && url.endsWith("}")) || (url.startsWith("[") && url.endsWith("]"))) url = url.substring(1, url.length() - 1).trim();
        if ((url.startsWith("\"") && url.endsWith("\"")) || (url.startsWith("'") && url.endsWith("'"))) url = url.substring(1, url.length() - 1).trim();
        if (url.toLowerCase(Locale.ROOT).startsWith("url=")) url = url.substring(4).trim();
        if (url.startsWith("https:/") && !url.startsWith("https://")) url = "https://" + url.substring("https:/".length());
        if (url.startsWith("http:/") && !url.startsWith("http://")) url = "http://" + url.substring("http:/".length());
        if (!(url.startsWith("http://") || url.startsWith("https://"))) throw new IllegalArgumentException("URL-схема add должна содержать http(s) ссылку подписки");
        return url;
    }

    private static String joinSegments(List<String> segments, int from) {
        StringBuilder b = new StringBuilder();
        // A negative start counts as zero; a start past the end gives an empty string.
        for (int i = Math.max(0, from); i < segments.size(); i++) {
            if (b.length() > 0) b.append('/');
            b.append(safe(segments.get(i)));
        }
        return b.toString();
    }

    /**
     * Percent-decodes, drops line breaks and pads to a multiple of four: a 10-character input has
     * 10 % 4 = 2, so "====".substring(2) appends ==. The bytes are read as UTF-8. When both
     * alphabets reject the input, the IllegalArgumentException reaches the caller's error
     * handling.
     */
    private static String decodeBase64Flexible(String value) {
        String clean = decodeComponent(safe(value).trim()).replace("\n", "").replace("\r", "");
        int pad = clean.length() % 4;
        if (pad != 0) clean += "====".substring(pad);
        byte[] data;
        // The standard alphabet skips '-' and '_' instead of failing, so a payload holding them is
        // URL-safe; otherwise the standard alphabet first, URL-safe alphabet as fallback
        boolean urlSafe = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0;
        try { data = Base64.decode(clean, urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.DEFAULT); }
        catch (IllegalArgumentException ignored) { data = Base64.decode(clean, Base64.URL_SAFE | Base64.NO_WRAP); }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String decodeComponent(String value) {
        // Any failure of Uri.decode leaves the text undecoded.
        try { return Uri.decode(safe(value)); } catch (Throwable ignored) { return safe(value); }
    }

    /**
     * The messages thrown by this class's own checks are user-facing text, so they are shown as
     * is; a null or blank message gets a generic one.
     */
    private static void pushError(Context context, Exception e) {
        String msg = e == null ? "" : e.getMessage();
        AutomationStore.push(context, "error", msg == null || msg.trim().isEmpty() ? "Не удалось обработать URL-схему" : msg);
    }

    /**
     * Returns the first value that is not null or blank, untrimmed, or an empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value;
        return "";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * command and payload are never null; routingSegments is never null when built by
     * parseCommand.
     */
    private static final class ParsedCommand {
        final String command;
        final String payload;
        final List<String> routingSegments;

        ParsedCommand(String command, String payload, List<String> routingSegments) {
            this.command = safe(command);
            this.payload = safe(payload);
            this.routingSegments = routingSegments;
        }
    }
}
