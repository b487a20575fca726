package velverix.analytics.handler;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.context.utility.CommonUtils;

/**
 * Describes the app and the device for the server.
 */
public class AppInfo {

    private static String getResolution(Context context) {
        // Depends on the current orientation, e.g. "1080x1920" in portrait.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * JSON text of the OS, device, resolution, carrier, app version and locale; URL-encoded when
     * encoded is true.
     */
    public static String getMetrics(Context context, boolean encoded) {
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("_os", "Android");
            metrics.put("_os_version", Build.VERSION.RELEASE);
            metrics.put("_device", Build.MODEL);
            metrics.put("_resolution", getResolution(context));
            String carrier = "";
            // With no telephony service or a failed lookup, the carrier stays "".
            try {
                carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            } catch (Exception e) {
            }
            metrics.put("_carrier", carrier == null ? "" : carrier);
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            metrics.put("_app_version", version == null ? "" : version);
            metrics.put("_locale", Locale.getDefault().toString());
        } catch (Exception e) {
        }
        return encoded ? CommonUtils.encode(metrics.toString()) : metrics.toString();
    }

    /**
     * The device's maker, model, OS version, locale and resolution plus the app's custom
     * variables. Returns the JSONObject, or its text (URL-encoded when encoded is true) when
     * asString is true.
     */
    public static Object getDeviceInfo(Context context, boolean encoded, boolean asString) {
        JSONObject info = new JSONObject();
        try {
            info.put("_manufacturer", Build.MANUFACTURER);
            info.put("_model", Build.MODEL);
            info.put("_os_version", Build.VERSION.RELEASE);
            info.put("_locale", Locale.getDefault().toString());
            info.put("_resolution", getResolution(context));
            // Custom variables are merged last, so a variable named like a device field, for
            // example "_model", overwrites it.
            JSONObject variables = ContextSdk.getCustomVariables(context);
            Iterator<String> keys = variables.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info.put(key, variables.get(key));
            }
        } catch (Exception e) {
        }
        // encoded has no effect when asString is false.
        if (!asString) {
            return info;
        }
        return encoded ? CommonUtils.encode(info.toString()) : info.toString();
    }
}
