package ru.jaltevel.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last URL-scheme event until the web layer consumes it, and the routing saved by
 * routing/add, which the service applies on every start.
 */
final class AutomationStore {
    private static final String PREFS = "jaltevel_automation";

    private AutomationStore() {
    }

    /** A newer event replaces one that has not been consumed yet. */
    static synchronized void push(Context context, String action, String message) {
        prefs(context).edit().putString("action", action).putString("message", message).commit();
    }

    /** Returns {action, message} and forgets them; both are null when nothing is pending. */
    static synchronized String[] consume(Context context) {
        SharedPreferences prefs = prefs(context);
        String[] event = {prefs.getString("action", null), prefs.getString("message", null)};
        prefs.edit().remove("action").remove("message").commit();
        return event;
    }

    static void saveRouting(Context context, String routing) {
        prefs(context).edit().putString("routing", routing).commit();
    }

    static String getRouting(Context context) {
        return prefs(context).getString("routing", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
