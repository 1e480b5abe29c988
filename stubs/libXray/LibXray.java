// Stand-in for libXray.LibXray, the native Xray engine that no registry serves and that is not
// rebuilt here. It holds only the calls that ru.jaltevel.client.XrayRuntime makes and answers its
// requests from what it is given: it checks the Xray config and keeps a started/stopped state, but
// moves no traffic.
package libXray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static final String VERSION = "stand-in-1.0";
    private static DialerController dialer;
    private static boolean running;

    private LibXray() {
    }

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    /** The stand-in opens no listeners and resolves no names, so these only take their calls. */
    public static void registerListenerController(DialerController controller) {
    }

    public static void setDNS(DialerController controller, String server) {
    }

    public static void resetDNS() {
    }

    /** Answers one request {apiVersion, method, payload} with {success, data} or {success: false, error}. */
    public static synchronized String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            JSONObject payload = call.optJSONObject("payload");
            JSONObject response = new JSONObject();
            switch (call.optString("method")) {
                case "xrayVersion":
                    response.put("data", new JSONObject().put("version", VERSION));
                    break;
                case "testXray":
                    check(payload);
                    break;
                case "runXray":
                    if (running) throw new IllegalStateException("Xray is already running");
                    if (dialer == null) throw new IllegalStateException("no DialerController registered");
                    check(payload);
                    running = true;
                    break;
                case "stopXray":
                    running = false;
                    break;
                default:
                    throw new IllegalArgumentException("unknown method: " + call.optString("method"));
            }
            return response.put("success", true).toString();
        } catch (Exception error) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
    }

    /** The config must be JSON with a tun inbound and at least one outbound. */
    private static JSONObject check(JSONObject payload) throws Exception {
        if (payload == null || !payload.has("xrayJson")) throw new IllegalArgumentException("xrayJson is missing");
        JSONObject config = new JSONObject(payload.getString("xrayJson"));
        JSONArray inbounds = config.optJSONArray("inbounds");
        boolean tun = false;
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            tun |= inbound != null && "tun".equals(inbound.optString("protocol"));
        }
        if (!tun) throw new IllegalArgumentException("config has no tun inbound");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new IllegalArgumentException("config has no outbounds");
        return config;
    }
}
