/*
 * Shares VPN status between the VpnService process and the UI process through a ContentProvider
 * backed by a private SharedPreferences file. Writers call write(), which packs the flags and
 * strings into ContentValues and sends them through ContentResolver.update(). Readers call read(),
 * which runs query() and turns its single-row cursor into a State. update() stamps every write
 * with the current time, and read() uses that stamp to treat connected or connecting flags that
 * were not refreshed recently as stale, rewriting the store with an error.
 */
package ru.jaltevel.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * ContentProvider, через который процесс VpnService и UI-процесс обмениваются состоянием VPN.
 * Значения хранятся в SharedPreferences провайдера и читаются через ContentResolver.
 */
public final class VpnStateProvider extends ContentProvider {
    static final String AUTHORITY = "ru.jaltevel.client.vpnstate";
    static final Uri URI = Uri.parse("content://" + AUTHORITY + "/state");

    private static final String PREFS = "jaltevel_vpn_state";
    /**
     * Order matters: query() fills each row in this order and read() fetches columns by index 0 to
     * 5, so reordering breaks read().
     */
    private static final String[] COLUMNS = {
            "connected", "connecting", "server", "profileName", "error", "updatedAt"
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        MatrixCursor cursor = new MatrixCursor(COLUMNS, 1);
        if (context == null) {
            // Without a Context there is no store to read, so the row reports both flags as 0 with
            // an error text, in the same shape read() expects.
            cursor.addRow(new Object[]{0, 0, null, null, "VPN state provider unavailable", 0L});
            return cursor;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Booleans go out as 1 or 0 integers because read() fetches them with getInt(). Missing
        // keys give false, null or 0, so a cleared store reads as disconnected with no timestamp.
        cursor.addRow(new Object[]{
                prefs.getBoolean("connected", false) ? 1 : 0,
                prefs.getBoolean("connecting", false) ? 1 : 0,
                prefs.getString("server", null),
                prefs.getString("profileName", null),
                prefs.getString("error", null),
                prefs.getLong("updatedAt", 0L)
        });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Context context = getContext();
        if (context == null || values == null) {
            return 0;
        }

        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Only keys present in values change and absent keys keep their stored value. A present
        // key with a null string is removed through putString().
        if (values.containsKey("connected")) {
            editor.putBoolean("connected", asBoolean(values.get("connected")));
        }
        if (values.containsKey("connecting")) {
            editor.putBoolean("connecting", asBoolean(values.get("connecting")));
        }
        if (values.containsKey("server")) {
            putString(editor, "server", values.getAsString("server"));
        }
        if (values.containsKey("profileName")) {
            putString(editor, "profileName", values.getAsString("profileName"));
        }
        if (values.containsKey("error")) {
            putString(editor, "error", values.getAsString("error"));
        }
        // Refreshed on every update, even one with no known keys, and read() measures staleness
        // from it, so a writer that wants connected to stay true must update at least every 2.5 s.
        editor.putLong("updatedAt", System.currentTimeMillis());
        editor.apply();
        // Reports one row changed as soon as the edit is queued; apply() writes asynchronously, so
        // no write failure can surface here.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Context context = getContext();
        if (context == null) {
            return 0;
        }
        // Removes every key, so the next query returns the defaults: not connected, not
        // connecting, updatedAt 0.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Treated as an update of the single state row, and the returned Uri is always URI
        // whatever was passed in.
        update(uri, values, null, null);
        return URI;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.jaltevel.state";
    }

    static final class State {
        final boolean connected;
        final boolean connecting;
        final String server;
        final String profileName;
        final String error;
        final long updatedAt;

        State(boolean connected, boolean connecting, String server, String profileName, String error, long updatedAt) {
            this.connected = connected;
            this.connecting = connecting;
            this.server = server;
            this.profileName = profileName;
            this.error = error;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Never throws: a missing cursor or row, or any Throwable from the resolver, yields a
     * not-connected State with no error and updatedAt 0.
     */
    static State read(Context context) {
        if (context == null) {
            return new State(false, false, null, null, "Android Context недоступен", 0L);
        }
        try (Cursor cursor = context.getContentResolver().query(URI, COLUMNS, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return new State(false, false, null, null, null, 0L);
            }

            boolean connected = cursor.getInt(0) != 0;
            boolean connecting = cursor.getInt(1) != 0;
            String server = cursor.isNull(2) ? null : cursor.getString(2);
            String profileName = cursor.isNull(3) ? null : cursor.getString(3);
            String error = cursor.isNull(4) ? null : cursor.getString(4);
            long updatedAt = cursor.getLong(5);
            // A zero timestamp counts as infinitely old. Example: updatedAt 10 000 with the clock
            // at 13 000 gives ageMs 3 000, which exceeds 2 500 and resets a connected state.
            long ageMs = updatedAt > 0 ? System.currentTimeMillis() - updatedAt : Long.MAX_VALUE;

            // Сбрасываем устаревшее состояние: запуск без ответа дольше 30 с
            // или подключение без обновлений дольше 2,5 с.
            if (connecting && !connected && ageMs > 30_000L) {
                String recoveredError = "VPN-ядро не ответило во время запуска. Откройте логи туннеля — там будет последний этап запуска.";
                // The store is overwritten with both flags false and server and profile name
                // removed, but the returned State still carries the server and profile name just
                // read.
                write(context, false, false, null, null, recoveredError);
                return new State(false, false, server, profileName, recoveredError, updatedAt);
            }
            if (connected && ageMs > 2_500L) {
                String recoveredError = "VPN-процесс остановился. Туннель больше не активен.";
                write(context, false, false, null, null, recoveredError);
                return new State(false, false, server, profileName, recoveredError, updatedAt);
            }

            return new State(connected, connecting, server, profileName, error, updatedAt);
        } catch (Throwable ignored) {
            return new State(false, false, null, null, null, 0L);
        }
    }

    /**
     * Sends a complete state: both flags and all three strings always go out, so a null argument
     * clears that key instead of keeping the old value.
     */
    static void write(Context context, boolean connected, boolean connecting,
                      String server, String profileName, String error) {
        if (context == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("connected", connected ? 1 : 0);
            values.put("connecting", connecting ? 1 : 0);
            if (server == null) {
                values.putNull("server");
            } else {
                values.put("server", server);
            }
            if (profileName == null) {
                values.putNull("profileName");
            } else {
                values.put("profileName", profileName);
            }
            if (error == null) {
                values.putNull("error");
            } else {
                values.put("error", error);
            }
            // Goes through the resolver rather than SharedPreferences so the write reaches the
            // provider's process; any failure, including an absent provider, is swallowed.
            context.getContentResolver().update(URI, values, null, null);
        } catch (Throwable ignored) {
            // Ошибки записи состояния игнорируются.
        }
    }

    /**
     * Accepts a Boolean, any Number (write() sends 1 or 0 as Integer, so 1 gives true), or text
     * equal to true in any case or to 1. A null value becomes the string null and gives false.
     */
    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    private static void putString(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
