package velverix.context.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

import logging.core.LogManager;

public class CommonUtils {
    /**
     * Off by default, so log writes nothing until setDebug(true).
     */
    private static boolean debug = false;

    public static void setDebug(boolean flag) {
        debug = flag;
    }

    /**
     * Writes through the logger that Api.setupLogging configured, only while debug is on.
     */
    public static void log(String message) {
        if (debug) {
            LogManager.debug(message);
        }
    }

    /**
     * URL-encodes the text as UTF-8; the text is returned as it is if encoding fails.
     */
    public static String encode(String data) {
        try {
            return URLEncoder.encode(data, "UTF-8");
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * The keys of current whose value is new or differs from the one in saved, with current's
     * values.
     */
    public static JSONObject getChangedValues(JSONObject saved, JSONObject current) {
        JSONObject changed = new JSONObject();
        try {
            Iterator<String> keys = current.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = current.get(key);
                // Values are compared as text, so 1 and "1" count as equal. Keys only in saved are
                // not reported, and a null saved ends in the catch with nothing collected.
                if (!saved.has(key) || !String.valueOf(saved.get(key)).equals(String.valueOf(value))) {
                    changed.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return changed;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any failure counts as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
