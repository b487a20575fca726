/*
 * Every accessor opens the same private preferences file. Reads use a fixed default, and each
 * write changes one key with commit, which finishes writing before returning on the calling
 * thread.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and state, all in one SharedPreferences file. A missing key reads as "", false
 * or -1; -1 is how callers tell that no number was stored.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "velverix_sdk_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, Context context) {
        // A stored -1 reads the same as a missing key. EventStore relies on the default: its first
        // sequence number is -1 + 1 = 0.
        return prefs(context).getLong(key, -1);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static int getInt(String key, Context context) {
        // The same -1 default applies to ints.
        return prefs(context).getInt(key, -1);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).commit();
    }
}
