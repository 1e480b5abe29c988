/*
 * Turns a subscription config, whose outbounds carry keys such as type, server, server_port, tls
 * and transport, into a complete Xray client config that runs one proxy outbound behind a tun
 * inbound. build calls findSelectedOutbound to choose the server, then convertOutbound and its
 * per-protocol converters, which share buildStreamSettings, applyTransport and applyTls. build
 * then adds log, DNS, the fixed proxy/direct/block outbounds and, when present, routing from
 * normalizeRoutingPayload. normalizeOutboundTag maps every rule target onto those three tags. The
 * class holds no state, so each call builds fresh objects from its arguments alone.
 */
package ru.jaltevel.client;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class XrayConfigBuilder {
    private XrayConfigBuilder() {
    }

    /**
     * Tells convertMatchValue which prefix a copied match value needs: AUTO and NONE pass values
     * through unchanged, while the other modes add domain:, keyword:, regexp:, geosite: or geoip:
     * unless the value already carries one.
     */
    private enum DomainMode {
        NONE,
        AUTO,
        SUFFIX,
        KEYWORD,
        REGEX,
        GEOSITE,
        GEOIP;
    }

    /**
     * Throws IllegalArgumentException when no outbound can be chosen, when its protocol is not one
     * of the six handled types, or when a converter finds a required field missing. A malformed
     * runtimeRouting string makes the JSON parser throw, so a bad routing payload aborts the whole
     * build.
     */
    static JSONObject build(
            JSONObject subscriptionConfig,
            int tunFd,
            File filesDir,
            int tunMtu,
            String dnsMode,
            boolean sniffingEnabled,
            boolean routeOnly,
            String runtimeRouting
    ) throws Exception {
        JSONObject proxy = findSelectedOutbound(subscriptionConfig);
        if (proxy == null) {
            throw new IllegalArgumentException("Не найден выбранный сервер подписки");
        }
        // The converted outbound always gets the tag proxy, whatever its tag in the subscription,
        // because normalized routing rules only ever target proxy, direct or block.
        JSONObject outbound = convertOutbound(proxy);
        outbound.put("tag", "proxy");

        // The MTU is clamped to 1200..1500: 9000 becomes 1500, 576 becomes 1200 and 1400 is kept.
        JSONObject tunInbound = new JSONObject()
                .put("tag", "tun-in")
                .put("protocol", "tun")
                .put("settings", new JSONObject()
                        .put("name", "jaltevel-tun")
                        .put("mtu", Math.max(1200, Math.min(1500, tunMtu)))
                        .put("autoOutboundsInterface", ""));
        // routeOnly is written only inside the sniffing block, so it has no effect when sniffing
        // is off.
        if (sniffingEnabled) {
            tunInbound.put("sniffing", new JSONObject()
                    .put("enabled", true)
                    .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
                    .put("routeOnly", routeOnly));
        }

        JSONObject root = new JSONObject();
        // The tun device is not opened by Xray; the already-open descriptor is handed over as a
        // string through env under xray.tun.fd.
        root.put("env", new JSONObject().put("xray.tun.fd", String.valueOf(tunFd)));
        root.put("log", new JSONObject()
                .put("loglevel", "debug")
                .put("error", new File(filesDir, "xray.log").getAbsolutePath())
                .put("access", new File(filesDir, "xray-access.log").getAbsolutePath()));

        // "cloudflare" and "google" each select their own pair of resolvers; any other value, null
        // included, gives one address from each pair. Comparing against the literal keeps a null
        // dnsMode from throwing.
        JSONArray dnsServers = new JSONArray();
        if ("cloudflare".equals(dnsMode)) {
            dnsServers.put("1.1.1.1").put("1.0.0.1");
        } else if ("google".equals(dnsMode)) {
            dnsServers.put("8.8.8.8").put("8.8.4.4");
        } else {
            dnsServers.put("1.1.1.1").put("8.8.8.8");
        }
        root.put("dns", new JSONObject()
                .put("servers", dnsServers)
                .put("queryStrategy", "UseIPv4"));

        root.put("inbounds", new JSONArray().put(tunInbound));
        // The selected server comes first in the list, and Xray uses the first outbound for
        // traffic that no routing rule matches. direct and block follow so that rules can name
        // them.
        root.put("outbounds", new JSONArray()
                .put(outbound)
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(new JSONObject().put("tag", "block").put("protocol", "blackhole")));

        // normalizeRoutingPayload returns null only for blank input and otherwise either yields at
        // least one rule or throws, so routing is left out only when none was supplied.
        JSONObject routing = normalizeRoutingPayload(runtimeRouting);
        if (routing != null && routing.optJSONArray("rules") != null && routing.optJSONArray("rules").length() > 0) {
            root.put("routing", routing);
        }
        return root;
    }

    /**
     * Accepts a bare JSON array of rules, an object with rules, or an object that wraps the rules
     * one level deep under routing or route. It always returns an object holding only
     * domainStrategy and the normalized rules.
     */
    static JSONObject normalizeRoutingPayload(String rawRouting) throws Exception {
        String raw = rawRouting == null ? "" : rawRouting.trim();
        if (raw.isEmpty()) {
            return null;
        }

        // The first character decides how the text is parsed; anything not starting with [ is
        // parsed as an object and throws if it is not one.
        Object parsed = raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);
        JSONObject routing;
        if (parsed instanceof JSONArray) {
            routing = new JSONObject().put("rules", (JSONArray) parsed);
        } else {
            routing = (JSONObject) parsed;
        }
        // A routing wrapper takes precedence. route is unwrapped only when the top level has no
        // rules of its own, so {"route":{"rules":[...]}} uses the inner rules, while an object
        // that already has rules keeps them.
        if (routing.optJSONObject("routing") != null) {
            routing = routing.getJSONObject("routing");
        } else if (routing.optJSONObject("route") != null && routing.optJSONArray("rules") == null) {
            routing = routing.getJSONObject("route");
        }

        JSONArray sourceRules = routing.optJSONArray("rules");
        if (sourceRules == null) {
            throw new IllegalArgumentException("Маршрутизация не содержит массив rules");
        }
        JSONArray normalizedRules = new JSONArray();
        // Entries that are not objects are skipped, and rules without any usable target are
        // dropped because normalizeRoutingRule returns null for them.
        for (int index = 0; index < sourceRules.length(); index++) {
            JSONObject sourceRule = sourceRules.optJSONObject(index);
            if (sourceRule == null) {
                continue;
            }
            JSONObject normalizedRule = normalizeRoutingRule(sourceRule);
            if (normalizedRule != null) {
                normalizedRules.put(normalizedRule);
            }
        }
        if (normalizedRules.length() == 0) {
            throw new IllegalArgumentException("В маршрутизации нет поддерживаемых правил");
        }
        // domainStrategy wins over domain_strategy. Any value outside the three accepted ones
        // falls back to IPIfNonMatch, and so does a value in the wrong case, such as asis.
        String strategy = routing.optString("domainStrategy", routing.optString("domain_strategy", "IPIfNonMatch")).trim();
        if (strategy.isEmpty()) {
            strategy = "IPIfNonMatch";
        }
        if (!strategy.equals("AsIs") && !strategy.equals("IPIfNonMatch") && !strategy.equals("IPOnDemand")) {
            strategy = "IPIfNonMatch";
        }
        return new JSONObject().put("domainStrategy", strategy).put("rules", normalizedRules);
    }

    /**
     * Builds one field rule from keys in several spellings, merging the aliases into Xray's key
     * names. It returns null when no target can be found; a rule that has a target but no matchers
     * is still returned, carrying only outboundTag.
     */
    private static JSONObject normalizeRoutingRule(JSONObject sourceRule) throws Exception {
        JSONObject rule = new JSONObject().put("type", "field");
        // An explicit target is looked up under outboundTag, then outbound, then target, and the
        // first non-blank value wins after trimming.
        String outboundTag = firstNonEmpty(
                sourceRule.optString("outboundTag", ""),
                sourceRule.optString("outbound", ""),
                sourceRule.optString("target", "")
        );
        // action is consulted only when no explicit target was given: {"action":"reject"} becomes
        // block and {"action":"bypass"} becomes direct. Any other action leaves the tag empty, and
        // the rule is then dropped.
        String action = sourceRule.optString("action", "").trim().toLowerCase(Locale.ROOT);
        if (outboundTag.isEmpty() && (action.equals("reject") || action.equals("block"))) {
            outboundTag = "block";
        }
        if (outboundTag.isEmpty() && (action.equals("direct") || action.equals("bypass"))) {
            outboundTag = "direct";
        }
        if (outboundTag.isEmpty() && (action.equals("proxy") || action.equals("route"))) {
            outboundTag = "proxy";
        }
        // Any non-empty tag that is not a known alias becomes proxy, so a rule aimed at an unknown
        // outbound still routes through the selected server.
        outboundTag = normalizeOutboundTag(outboundTag);
        if (outboundTag.isEmpty()) {
            return null;
        }
        rule.put("outboundTag", outboundTag);

        // Several source keys feed the same target array in this order, and duplicates are removed
        // as they are added. For example, domain_suffix ".example.com" together with domain
        // "example.com" gives ["example.com","domain:example.com"].
        copyArrayOrScalar(sourceRule, rule, "domain", "domain", DomainMode.AUTO);
        copyArrayOrScalar(sourceRule, rule, "domains", "domain", DomainMode.AUTO);
        copyArrayOrScalar(sourceRule, rule, "domain_suffix", "domain", DomainMode.SUFFIX);
        copyArrayOrScalar(sourceRule, rule, "domainSuffix", "domain", DomainMode.SUFFIX);
        copyArrayOrScalar(sourceRule, rule, "domain_keyword", "domain", DomainMode.KEYWORD);
        copyArrayOrScalar(sourceRule, rule, "domainKeyword", "domain", DomainMode.KEYWORD);
        copyArrayOrScalar(sourceRule, rule, "domain_regex", "domain", DomainMode.REGEX);
        copyArrayOrScalar(sourceRule, rule, "domainRegex", "domain", DomainMode.REGEX);
        copyArrayOrScalar(sourceRule, rule, "geosite", "domain", DomainMode.GEOSITE);

        // Plain IP and CIDR values are copied unchanged; only geoip values get their prefix.
        copyArrayOrScalar(sourceRule, rule, "ip", "ip", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "ip_cidr", "ip", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "ipCidr", "ip", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "geoip", "ip", DomainMode.GEOIP);
        copyArrayOrScalar(sourceRule, rule, "source", "source", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "source_ip_cidr", "source", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "sourceIpCidr", "source", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "protocol", "protocol", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "network", "network", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "inboundTag", "inboundTag", DomainMode.NONE);
        copyArrayOrScalar(sourceRule, rule, "inbound", "inboundTag", DomainMode.NONE);

        // copyPort overwrites rather than merges, so when both sourcePort and source_port are
        // present, source_port wins because it is copied last.
        copyPort(sourceRule, rule, "port", "port");
        copyPort(sourceRule, rule, "sourcePort", "sourcePort");
        copyPort(sourceRule, rule, "source_port", "sourcePort");
        return rule;
    }

    /**
     * Appends to the array already stored under targetKey, so later aliases extend earlier ones in
     * place. Blank items are skipped, each value is converted before the duplicate check, and the
     * key is written only when the result is non-empty.
     */
    private static void copyArrayOrScalar(JSONObject source, JSONObject target, String sourceKey, String targetKey, DomainMode mode) throws Exception {
        if (!source.has(sourceKey) || source.isNull(sourceKey)) {
            return;
        }
        JSONArray input = toArray(source.opt(sourceKey));
        if (input.length() == 0) {
            return;
        }
        JSONArray output = target.optJSONArray(targetKey);
        if (output == null) {
            output = new JSONArray();
        }
        for (int index = 0; index < input.length(); index++) {
            // Non-string elements are turned into text, so the number 10 becomes "10" and a nested
            // object becomes its JSON text.
            String value = String.valueOf(input.opt(index)).trim();
            if (value.isEmpty()) {
                continue;
            }
            value = convertMatchValue(value, mode);
            if (!contains(output, value)) {
                output.put(value);
            }
        }
        if (output.length() > 0) {
            target.put(targetKey, output);
        }
    }

    /**
     * SUFFIX, KEYWORD and REGEX leave a value alone when it already carries any known domain
     * prefix, case-insensitively, so keyword "full:a.com" stays as it is. GEOSITE and GEOIP check
     * only their own prefix and are case-sensitive: "cn" becomes "geosite:cn".
     */
    private static String convertMatchValue(String value, DomainMode mode) {
        switch (mode) {
            case SUFFIX:
                if (!hasXrayPrefix(value)) {
                    // Leading dots are stripped before prefixing, so ".example.com" becomes
                    // "domain:example.com".
                    return "domain:" + trimLeadingDot(value);
                }
                return value;
            case KEYWORD:
                if (!hasXrayPrefix(value)) {
                    return "keyword:" + value;
                }
                return value;
            case REGEX:
                if (!hasXrayPrefix(value)) {
                    return "regexp:" + value;
                }
                return value;
            case GEOSITE:
                if (!value.startsWith("geosite:")) {
                    return "geosite:" + value;
                }
                return value;
            case GEOIP:
                if (!value.startsWith("geoip:")) {
                    return "geoip:" + value;
                }
                return value;
            case AUTO:
            case NONE:
            default:
                return value;
        }
    }

    /**
     * Lower-cases the value first, so "Domain:x" also counts as prefixed. The list holds only
     * domain-matcher prefixes and has no geoip:.
     */
    private static boolean hasXrayPrefix(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("domain:")
                || lower.startsWith("full:")
                || lower.startsWith("keyword:")
                || lower.startsWith("regexp:")
                || lower.startsWith("geosite:")
                || lower.startsWith("ext:");
    }

    /**
     * Trims, then strips every leading dot: "..a.com" gives "a.com", and null gives "".
     */
    private static String trimLeadingDot(String value) {
        String result = value == null ? "" : value.trim();
        while (result.startsWith(".")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Normalizes a rule value into an array. An existing JSONArray is returned as the same
     * instance, which callers only read. A comma-separated string is split and blank pieces are
     * dropped ("a, ,b" gives ["a","b"]), and any other scalar, such as a number or boolean, is
     * wrapped as a single element.
     */
    private static JSONArray toArray(Object value) {
        JSONArray array = new JSONArray();
        if (value == null || value == JSONObject.NULL) {
            return array;
        }
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return array;
            }
            if (text.contains(",")) {
                for (String item : text.split(",")) {
                    if (!item.trim().isEmpty()) {
                        array.put(item.trim());
                    }
                }
                return array;
            }
            array.put(text);
            return array;
        }
        array.put(value);
        return array;
    }

    /**
     * Writes a whole number as an int, truncating any fraction (443.0 gives 443). An array is
     * joined with commas, so [80,"443","1000-2000"] gives "80,443,1000-2000", and any other value
     * is written as trimmed text. A blank result writes nothing, and an existing target value is
     * replaced.
     */
    private static void copyPort(JSONObject source, JSONObject target, String sourceKey, String targetKey) throws Exception {
        if (!source.has(sourceKey) || source.isNull(sourceKey)) {
            return;
        }
        Object value = source.opt(sourceKey);
        if (value instanceof Number) {
            target.put(targetKey, ((Number) value).intValue());
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder joined = new StringBuilder();
            for (int index = 0; index < array.length(); index++) {
                String item = String.valueOf(array.opt(index)).trim();
                if (item.isEmpty()) {
                    continue;
                }
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(item);
            }
            if (joined.length() > 0) {
                target.put(targetKey, joined.toString());
            }
            return;
        }
        String text = String.valueOf(value).trim();
        if (!text.isEmpty()) {
            target.put(targetKey, text);
        }
    }

    /**
     * Maps alias names case-insensitively onto the three outbound tags that build creates. Empty
     * input stays empty, which the caller treats as no target, and anything unrecognised becomes
     * proxy.
     */
    private static String normalizeOutboundTag(String value) {
        String tag = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (tag.isEmpty()) {
            return "";
        }
        if (tag.equals("proxy") || tag.equals("vpn") || tag.equals("select") || tag.equals("selector")) {
            return "proxy";
        }
        if (tag.equals("direct") || tag.equals("bypass") || tag.equals("freedom")) {
            return "direct";
        }
        if (tag.equals("block") || tag.equals("reject") || tag.equals("blackhole")) {
            return "block";
        }
        return "proxy";
    }

    /**
     * Returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Linear scan comparing string forms, so each insert into a list of n values costs up to n
     * comparisons.
     */
    private static boolean contains(JSONArray array, String value) {
        for (int index = 0; index < array.length(); index++) {
            if (value.equals(String.valueOf(array.opt(index)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses a server in three steps. First, the default of the first selector tagged proxy. If
     * that is blank, route.final, unless it names proxy, which is the selector itself. If no tag
     * is found, or nothing carries it, the first outbound of a proxy type in list order is used.
     * The subscription's own object is returned, and if the tag points to an outbound of an
     * unsupported type, convertOutbound throws later.
     */
    static JSONObject findSelectedOutbound(JSONObject subscriptionConfig) {
        JSONArray outbounds = subscriptionConfig.optJSONArray("outbounds");
        if (outbounds == null) {
            return null;
        }
        String selectedTag = "";
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.optJSONObject(index);
            // break stops at the first proxy selector even when its default is blank; the
            // route.final fallback below then covers that case.
            if (outbound != null && "selector".equalsIgnoreCase(outbound.optString("type")) && "proxy".equals(outbound.optString("tag"))) {
                selectedTag = outbound.optString("default", "").trim();
                break;
            }
        }
        if (selectedTag.isEmpty()) {
            JSONObject route = subscriptionConfig.optJSONObject("route");
            if (route != null) {
                String finalTag = route.optString("final", "").trim();
                if (!finalTag.isEmpty() && !"proxy".equals(finalTag)) {
                    selectedTag = finalTag;
                }
            }
        }
        if (!selectedTag.isEmpty()) {
            for (int index = 0; index < outbounds.length(); index++) {
                JSONObject outbound = outbounds.optJSONObject(index);
                if (outbound != null && selectedTag.equals(outbound.optString("tag"))) {
                    return outbound;
                }
            }
        }
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.optJSONObject(index);
            if (outbound != null && isProxyType(outbound.optString("type"))) {
                return outbound;
            }
        }
        return null;
    }

    /**
     * Covers the same six types that convertOutbound handles, compared case-insensitively; null
     * counts as not a proxy.
     */
    static boolean isProxyType(String type) {
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return lower.equals("vless") || lower.equals("vmess") || lower.equals("trojan")
                || lower.equals("shadowsocks") || lower.equals("hysteria2") || lower.equals("hysteria");
    }

    /**
     * A missing type becomes "" and reaches the default branch, so the error names an empty
     * protocol.
     */
    static JSONObject convertOutbound(JSONObject outbound) throws Exception {
        String type = outbound.optString("type", "").toLowerCase(Locale.ROOT);
        switch (type) {
            case "vless":
                return convertVless(outbound);
            case "vmess":
                return convertVmess(outbound);
            case "trojan":
                return convertTrojan(outbound);
            case "shadowsocks":
                return convertShadowsocks(outbound);
            case "hysteria2":
                return convertHysteria2(outbound);
            case "hysteria":
                return convertLegacyHysteria(outbound);
            default:
                throw new IllegalArgumentException("Xray: протокол не поддержан: " + type);
        }
    }

    /**
     * requireEndpoint runs first, so the getString and getInt calls below see a non-blank server
     * and a positive port. encryption defaults to none.
     */
    private static JSONObject convertVless(JSONObject outbound) throws Exception {
        requireEndpoint(outbound);
        String uuid = outbound.optString("uuid", "").trim();
        if (uuid.isEmpty()) {
            throw new IllegalArgumentException("VLESS UUID отсутствует");
        }
        JSONObject user = new JSONObject()
                .put("address", outbound.getString("server"))
                .put("port", outbound.getInt("server_port"))
                .put("id", uuid)
                .put("encryption", outbound.optString("encryption", "none"));
        String flow = outbound.optString("flow", "").trim();
        JSONObject transport = outbound.optJSONObject("transport");
        String transportType = transport == null ? "" : transport.optString("type", "").trim().toLowerCase(Locale.ROOT);
        boolean splitHttp = transportType.equals("xhttp") || transportType.equals("splithttp");
        // A flow is kept unless the transport is xhttp or splithttp and the flow contains vision;
        // in that one case it is omitted. The same flow over a plain connection is kept.
        if (!flow.isEmpty() && (!splitHttp || !flow.toLowerCase(Locale.ROOT).contains("vision"))) {
            user.put("flow", flow);
        }
        JSONObject xrayOutbound = new JSONObject()
                .put("protocol", "vless")
                .put("settings", user);
        // Transport and TLS settings are built from the same outbound and attached as
        // streamSettings.
        JSONObject stream = buildStreamSettings(outbound);
        if (stream.length() > 0) {
            xrayOutbound.put("streamSettings", stream);
        }
        return xrayOutbound;
    }

    /**
     * Same structure as VLESS, with the cipher taken from security and defaulting to auto.
     */
    private static JSONObject convertVmess(JSONObject outbound) throws Exception {
        requireEndpoint(outbound);
        String uuid = outbound.optString("uuid", "").trim();
        if (uuid.isEmpty()) {
            throw new IllegalArgumentException("VMess UUID отсутствует");
        }
        JSONObject user = new JSONObject()
                .put("address", outbound.getString("server"))
                .put("port", outbound.getInt("server_port"))
                .put("id", uuid)
                .put("security", outbound.optString("security", "auto"));
        JSONObject xrayOutbound = new JSONObject()
                .put("protocol", "vmess")
                .put("settings", user);
        JSONObject stream = buildStreamSettings(outbound);
        if (stream.length() > 0) {
            xrayOutbound.put("streamSettings", stream);
        }
        return xrayOutbound;
    }

    private static JSONObject convertTrojan(JSONObject outbound) throws Exception {
        requireEndpoint(outbound);
        // The password is not trimmed, so a value made only of spaces passes this check.
        String password = outbound.optString("password", "");
        if (password.isEmpty()) {
            throw new IllegalArgumentException("Trojan password отсутствует");
        }
        JSONObject user = new JSONObject()
                .put("address", outbound.getString("server"))
                .put("port", outbound.getInt("server_port"))
                .put("password", password);
        JSONObject xrayOutbound = new JSONObject()
                .put("protocol", "trojan")
                .put("settings", user);
        JSONObject stream = buildStreamSettings(outbound);
        if (stream.length() > 0) {
            xrayOutbound.put("streamSettings", stream);
        }
        return xrayOutbound;
    }

    /**
     * Shadowsocks gets no streamSettings, so any transport or tls block in the subscription entry
     * is ignored.
     */
    private static JSONObject convertShadowsocks(JSONObject outbound) throws Exception {
        requireEndpoint(outbound);
        String method = outbound.optString("method", "").trim();
        String password = outbound.optString("password", "");
        if (method.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Shadowsocks method/password отсутствуют");
        }
        JSONObject user = new JSONObject()
                .put("address", outbound.getString("server"))
                .put("port", outbound.getInt("server_port"))
                .put("method", method)
                .put("password", password);
        return new JSONObject().put("protocol", "shadowsocks").put("settings", user);
    }

    /**
     * password is preferred over auth. Because optString returns its default only when the key is
     * absent or null, a present but empty password hides auth and fails the check below.
     */
    private static JSONObject convertHysteria2(JSONObject outbound) throws Exception {
        requireEndpoint(outbound);
        String auth = outbound.optString("password", outbound.optString("auth", ""));
        if (auth.isEmpty()) {
            throw new IllegalArgumentException("Hysteria2 auth/password отсутствует");
        }
        JSONObject settings = new JSONObject()
                .put("version", 2)
                .put("address", outbound.getString("server"))
                .put("port", outbound.getInt("server_port"));
        // No transport is applied here. applyTls is called with required set to true, so TLS is
        // written whenever a tls object exists, even one with enabled false.
        JSONObject stream = new JSONObject().put("method", "hysteria");
        JSONObject hysteria = new JSONObject()
                .put("version", 2)
                .put("auth", auth);
        // Speed limits are copied only when their keys exist, and a value that is not numeric
        // becomes 0.
        if (outbound.has("up_mbps")) {
            hysteria.put("upMbps", outbound.optInt("up_mbps", 0));
        }
        if (outbound.has("down_mbps")) {
            hysteria.put("downMbps", outbound.optInt("down_mbps", 0));
        }
        stream.put("hysteriaSettings", hysteria);
        applyTls(outbound, stream, true);
        return new JSONObject()
                .put("protocol", "hysteria")
                .put("settings", settings)
                .put("streamSettings", stream);
    }

    /**
     * Works on a copy made by a JSON round-trip so the subscription object is not changed.
     * auth_str fills password only when password is absent, and the rest goes through the
     * Hysteria2 path, so the output always carries version 2.
     */
    private static JSONObject convertLegacyHysteria(JSONObject outbound) throws Exception {
        JSONObject upgraded = new JSONObject(outbound.toString());
        if (!upgraded.has("password") && upgraded.has("auth_str")) {
            upgraded.put("password", upgraded.optString("auth_str"));
        }
        return convertHysteria2(upgraded);
    }

    /**
     * Transport runs first and TLS second, both writing into the same object, and the transport's
     * method key is always set.
     */
    private static JSONObject buildStreamSettings(JSONObject outbound) throws Exception {
        JSONObject stream = new JSONObject();
        applyTransport(outbound, stream);
        applyTls(outbound, stream, false);
        return stream;
    }

    /**
     * Needs a tls object and either tls.enabled or required. The SNI defaults to the server
     * address and is replaced by a non-blank server_name. An enabled reality block selects REALITY
     * instead of plain TLS, and the two branches never both apply.
     */
    private static void applyTls(JSONObject outbound, JSONObject stream, boolean required) throws Exception {
        JSONObject tls = outbound.optJSONObject("tls");
        if (tls == null || !(tls.optBoolean("enabled", false) || required)) {
            return;
        }
        String serverName = outbound.optString("server", "");
        String sni = tls.optString("server_name", "").trim();
        if (!sni.isEmpty()) {
            serverName = sni;
        }
        JSONObject reality = tls.optJSONObject("reality");
        if (reality != null && reality.optBoolean("enabled", false)) {
            String publicKey = reality.optString("public_key", "").trim();
            if (publicKey.isEmpty()) {
                throw new IllegalArgumentException("REALITY public key отсутствует");
            }
            // The REALITY public key is placed under password. Here fingerprint is written even
            // when empty, whereas the TLS branch below omits it.
            JSONObject realitySettings = new JSONObject()
                    .put("serverName", serverName)
                    .put("fingerprint", fingerprint(tls))
                    .put("password", publicKey)
                    .put("shortId", reality.optString("short_id", ""));
            // These two optional reality fields are copied under Xray's names only when non-blank.
            String verify = reality.optString("_kpt_xray_mldsa65_verify", "").trim();
            String spiderX = reality.optString("_kpt_xray_spider_x", "").trim();
            if (!verify.isEmpty()) {
                realitySettings.put("mldsa65Verify", verify);
            }
            if (!spiderX.isEmpty()) {
                realitySettings.put("spiderX", spiderX);
            }
            stream.put("security", "reality").put("realitySettings", realitySettings);
            return;
        }
        // allowInsecure is written only when insecure is true, and a non-empty alpn array is
        // passed through as the same array.
        JSONObject tlsSettings = new JSONObject().put("serverName", serverName);
        if (tls.optBoolean("insecure", false)) {
            tlsSettings.put("allowInsecure", true);
        }
        String fingerprint = fingerprint(tls);
        if (!fingerprint.isEmpty()) {
            tlsSettings.put("fingerprint", fingerprint);
        }
        JSONArray alpn = tls.optJSONArray("alpn");
        if (alpn != null && alpn.length() > 0) {
            tlsSettings.put("alpn", alpn);
        }
        stream.put("security", "tls").put("tlsSettings", tlsSettings);
    }

    /**
     * Reads tls.utls.fingerprint, trimmed, and returns "" when either object or the key is
     * missing.
     */
    private static String fingerprint(JSONObject tls) {
        if (tls == null) {
            return "";
        }
        JSONObject utls = tls.optJSONObject("utls");
        return utls == null ? "" : utls.optString("fingerprint", "").trim();
    }

    /**
     * With no transport object, or with a type not listed below, including the default tcp, the
     * method is raw.
     */
    private static void applyTransport(JSONObject outbound, JSONObject stream) throws Exception {
        JSONObject transport = outbound.optJSONObject("transport");
        if (transport == null) {
            stream.put("method", "raw");
            return;
        }
        String type = transport.optString("type", "tcp").toLowerCase(Locale.ROOT);
        if (type.equals("ws")) {
            stream.put("method", "websocket");
            // Headers are first copied as-is, then, when host is non-blank, replaced by a copy
            // with Host added, so {"X":"1"} with host h gives {"X":"1","Host":"h"} and the
            // subscription's object is left unchanged.
            JSONObject ws = new JSONObject().put("path", transport.optString("path", "/"));
            JSONObject headers = transport.optJSONObject("headers");
            if (headers != null) {
                ws.put("headers", headers);
            }
            String host = transport.optString("host", "").trim();
            if (!host.isEmpty()) {
                ws.put("headers", new JSONObject(headers == null ? "{}" : headers.toString()).put("Host", host));
            }
            stream.put("wsSettings", ws);
        } else if (type.equals("grpc")) {
            stream.put("method", "grpc");
            // service_name is preferred over serviceName, and the value defaults to "".
            stream.put("grpcSettings", new JSONObject().put("serviceName", transport.optString("service_name", transport.optString("serviceName", ""))));
        } else if (type.equals("httpupgrade")) {
            stream.put("method", "httpupgrade");
            JSONObject http = new JSONObject().put("path", transport.optString("path", "/"));
            String host = transport.optString("host", "").trim();
            if (!host.isEmpty()) {
                http.put("host", host);
            }
            stream.put("httpupgradeSettings", http);
        } else if (type.equals("xhttp") || type.equals("splithttp") || type.equals("http") || type.equals("h2")) {
            stream.put("network", "xhttp");
            stream.put("method", "xhttp");
            JSONObject xhttp = new JSONObject();
            String path = transport.optString("path", "/").trim();
            xhttp.put("path", path.isEmpty() ? "/" : path);
            // When host is an array, only its first element is used, so ["a.com","b.com"] gives
            // host a.com; a blank first element gives no host.
            Object hostValue = transport.opt("host");
            if (hostValue instanceof JSONArray) {
                JSONArray array = (JSONArray) hostValue;
                if (array.length() > 0) {
                    String host = String.valueOf(array.opt(0)).trim();
                    if (!host.isEmpty()) {
                        xhttp.put("host", host);
                    }
                }
            } else {
                String host = transport.optString("host", "").trim();
                if (!host.isEmpty()) {
                    xhttp.put("host", host);
                }
            }
            // A blank mode becomes auto. The same value goes into the settings and steers the
            // extra normalization.
            String mode = transport.optString("mode", "").trim();
            if (mode.isEmpty()) {
                mode = "auto";
            }
            xhttp.put("mode", mode);
            JSONObject extra = transport.optJSONObject("extra");
            if (extra != null && extra.length() > 0) {
                JSONObject clientExtra = normalizeXhttpClientExtra(extra, mode);
                if (clientExtra.length() > 0) {
                    xhttp.put("extra", clientExtra);
                }
            }
            stream.put("xhttpSettings", xhttp);
        } else {
            stream.put("method", "raw");
        }
    }

    /**
     * Works on a copy of extra. sessionIDPlacement and sessionIDKey are moved to sessionPlacement
     * and sessionKey unless those already exist, and the old keys, together with four others, are
     * always removed. A GET uplink method is turned into POST unless the mode is packet-up. In
     * packet-up mode, missing session and sequence placements default to path.
     */
    private static JSONObject normalizeXhttpClientExtra(JSONObject extra, String mode) throws Exception {
        JSONObject normalized = new JSONObject(extra.toString());
        if (!normalized.has("sessionPlacement") && normalized.has("sessionIDPlacement")) {
            normalized.put("sessionPlacement", normalized.opt("sessionIDPlacement"));
        }
        if (!normalized.has("sessionKey") && normalized.has("sessionIDKey")) {
            normalized.put("sessionKey", normalized.opt("sessionIDKey"));
        }
        normalized.remove("sessionIDPlacement");
        normalized.remove("sessionIDKey");
        normalized.remove("noSSEHeader");
        normalized.remove("scMaxBufferedPosts");
        normalized.remove("scStreamUpServerSecs");
        normalized.remove("serverMaxHeaderBytes");
        String method = normalized.optString("uplinkHTTPMethod", "").trim();
        if (method.equalsIgnoreCase("GET") && !"packet-up".equalsIgnoreCase(mode)) {
            normalized.put("uplinkHTTPMethod", "POST");
        }
        if ("packet-up".equalsIgnoreCase(mode)) {
            if (!normalized.has("sessionPlacement")) {
                normalized.put("sessionPlacement", "path");
            }
            if (!normalized.has("seqPlacement")) {
                normalized.put("seqPlacement", "path");
            }
        }
        return normalized;
    }

    /**
     * optInt yields 0 for a missing or non-numeric port, so such entries fail here with a readable
     * error instead of a JSON exception in the converters.
     */
    private static void requireEndpoint(JSONObject outbound) {
        if (outbound.optString("server", "").trim().isEmpty() || outbound.optInt("server_port", 0) <= 0) {
            throw new IllegalArgumentException("У сервера отсутствует address/port");
        }
    }
}
