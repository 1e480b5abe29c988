/*
 * Drives the Xray core from a VpnService by calling the libXray class through reflection.
 * initialize() must run first: it loads the class and builds a proxy DialerController whose
 * protectFd calls pass socket descriptors to VpnService.protect, so Xray's own traffic stays
 * outside the tunnel. It then registers the proxy and sets DNS. Later calls send a JSON request
 * with apiVersion 3, a method name and a payload to the static invoke(String) method and parse its
 * JSON reply. start and testConfig throw when the reply lacks success true, while version and stop
 * swallow failures.
 */
package ru.jaltevel.client;

import android.net.VpnService;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/** Обёртка над libXray, вызываемой через рефлексию. */
final class XrayRuntime {
    private static final String TAG = "JalteVelXray";
    private static final String LIB_CLASS = "libXray.LibXray";
    private static final String DIALER_CLASS = "libXray.DialerController";

    private final VpnService service;
    private Class<?> libClass;
    private Object dialerController;

    XrayRuntime(VpnService service) {
        this.service = service;
    }

    /** Регистрирует DialerController, защищающий сокеты Xray через VpnService.protect, и задаёт DNS. */
    void initialize() throws Exception {
        libClass = Class.forName(LIB_CLASS);
        Class<?> dialerClass = Class.forName(DIALER_CLASS);
        dialerController = Proxy.newProxyInstance(
                dialerClass.getClassLoader(),
                new Class<?>[]{dialerClass},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Matched without regard to case; a missing or non-numeric first argument
                    // returns false instead of making the proxy throw.
                    if ("protectFd".equalsIgnoreCase(name)) {
                        if (args == null || args.length == 0 || !(args[0] instanceof Number)) return false;
                        int fd = ((Number) args[0]).intValue();
                        boolean ok = service.protect(fd);
                        if (!ok) Log.w(TAG, "VpnService.protect failed fd=" + fd);
                        return ok;
                    }
                    // Object methods are answered locally so logging, hashing or comparing the
                    // proxy works; equals is true only for the same proxy instance.
                    if ("toString".equals(name)) return "jalteVel-DialerController";
                    if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                    if ("equals".equals(name)) return proxy == (args != null ? args[0] : null);
                    return null;
                }
        );
        invokeStatic("registerDialerController", new Class<?>[]{dialerClass}, dialerController);
        try {
            // A NoSuchMethodException from getMethod is ignored, while an error raised by the call
            // itself still propagates.
            invokeStatic("registerListenerController", new Class<?>[]{dialerClass}, dialerController);
        } catch (NoSuchMethodException ignored) {
            // Метод registerListenerController может отсутствовать.
        }
        invokeStatic("setDNS", new Class<?>[]{dialerClass, String.class}, dialerController, "1.1.1.1:53");
    }

    /**
     * Any failure, including a call before initialize(), yields unknown, as does a reply without
     * data or version.
     */
    String version() {
        try {
            JSONObject response = invoke(new JSONObject()
                    .put("apiVersion", 3)
                    .put("method", "xrayVersion")
                    .put("payload", new JSONObject()));
            JSONObject data = response.optJSONObject("data");
            return data == null ? "unknown" : data.optString("version", "unknown");
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * The config travels as a JSON string inside the payload, and only a reply with success true
     * passes.
     */
    void testConfig(JSONObject xrayConfig) throws Exception {
        JSONObject response = invoke(new JSONObject()
                .put("apiVersion", 3)
                .put("method", "testXray")
                .put("payload", new JSONObject().put("xrayJson", xrayConfig.toString())));
        requireSuccess(response, "Xray config validation");
    }

    void start(JSONObject xrayConfig) throws Exception {
        JSONObject response = invoke(new JSONObject()
                .put("apiVersion", 3)
                .put("method", "runXray")
                .put("payload", new JSONObject().put("xrayJson", xrayConfig.toString())));
        requireSuccess(response, "Xray start");
    }

    /**
     * Never throws: a failed stopXray is only logged, and resetDNS is attempted only once
     * initialize() has loaded the library class.
     */
    void stop() {
        try {
            invoke(new JSONObject()
                    .put("apiVersion", 3)
                    .put("method", "stopXray")
                    .put("payload", new JSONObject()));
        } catch (Throwable error) {
            Log.w(TAG, "stopXray failed: " + error.getMessage());
        }
        if (libClass != null) {
            try {
                invokeStatic("resetDNS", new Class<?>[0]);
            } catch (Throwable ignored) {
                // Ошибка сброса DNS игнорируется.
            }
        }
    }

    /**
     * Needs libClass from initialize(). A non-string result is rejected before parsing, and
     * malformed JSON throws from the JSONObject constructor.
     */
    private JSONObject invoke(JSONObject request) throws Exception {
        Object raw = libClass.getMethod("invoke", String.class).invoke(null, request.toString());
        if (!(raw instanceof String)) {
            throw new IllegalStateException("libXray.invoke вернул неожиданный ответ");
        }
        return new JSONObject((String) raw);
    }

    /**
     * A missing success field counts as failure; the message joins the operation label with the
     * library's error, or unknown error.
     */
    private void requireSuccess(JSONObject response, String operation) {
        if (response.optBoolean("success", false)) return;
        String error = response.optString("error", "unknown error");
        throw new IllegalStateException(operation + ": " + error);
    }

    /**
     * Looks the method up by exact parameter types on every call, so a signature mismatch surfaces
     * as NoSuchMethodException.
     */
    private Object invokeStatic(String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = libClass.getMethod(methodName, parameterTypes);
        return method.invoke(null, args);
    }
}
