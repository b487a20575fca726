/*
 * Reads the app's manifest meta-data and keeps the app's custom variables as one JSON string under
 * "customVariables". Each setCustomVariable reads the whole object, changes one key and writes
 * everything back. getIdParams builds the query fragment of keys and ids that RegisterDeviceTask
 * appends to its request. tagEvent forwards an event to the shared AnalyticsStore.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

import org.json.JSONObject;

import velverix.analytics.handler.AnalyticsStore;
import velverix.context.utility.PreferenceStore;

/**
 * The app's side of the SDK: its manifest keys, its custom variables (all kept in one JSON object
 * in PreferenceStore) and its tagged events.
 */
public class ContextSdk {
    private Context context = null;

    public ContextSdk(Context context) {
        this.context = context;
    }

    public String getAppId() {
        return getMetaData("com.velverix.analytics.appid", context);
    }

    /**
     * A meta-data value from the app's manifest, or "" when it is absent.
     */
    public static String getMetaData(String key, Context context) {
        // Any failure, including an app whose manifest has no meta-data so metaData is null, falls
        // back to "".
        try {
            String value = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getChildId(Context context) {
        return getMetaData("com.velverix.analytics.childappid", context);
    }

    /**
     * The key and id fields that every request to the server carries.
     */
    public static String getIdParams(Context context) {
        // Every pair starts with "&", so the result can go straight after another field such as
        // "args=..."; the values are appended without URL encoding.
        String params = "&app_key=" + getMetaData("com.velverix.analytics.appkey", context);
        params += "&app_id=" + getMetaData("com.velverix.analytics.appid", context);
        params += "&api_key=" + getMetaData("com.velverix.analytics.apikey", context);
        params += "&device_id=" + Api.getDeviceId(context);
        params += "&user_id=" + Api.getUserId(context);
        params += "&android_id=" + Api.getAndroidId(context);
        params += "&childAppId=" + getChildId(context);
        params += "&sdk_version=SDK_v2.1.8";
        params += "&sdk_i_version=218";
        return params;
    }

    public static JSONObject getCustomVariables(Context context) {
        try {
            String saved = PreferenceStore.getString("customVariables", context);
            // Missing, empty or unparsable text all give a fresh empty object, so callers never
            // receive null.
            if (saved != null && saved.length() > 0) {
                return new JSONObject(saved);
            }
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    /**
     * Returns null when the variable is not set.
     */
    public static Object getCustomVariable(String key, Context context) {
        return getCustomVariables(context).opt(key);
    }

    public static void setCustomVariable(String key, Object value, Context context) {
        // Failures are dropped silently, and the stored variables stay as they were.
        try {
            JSONObject variables = getCustomVariables(context);
            variables.put(key, value);
            PreferenceStore.putString("customVariables", variables.toString(), context);
        } catch (Exception e) {
        }
    }

    public static String getAlias(Context context) {
        // optString returns "" when no alias is set.
        return getCustomVariables(context).optString("_alias");
    }

    public static void tagEvent(String eventName, String campaignId, Map<String, String> segmentation) {
        // There is no context parameter, so the store is reached through its static appContext;
        // the 1 and 0 match the arguments AnalyticsHandler passes to trackEvent.
        AnalyticsStore.getInstance(AnalyticsStore.appContext)
                .trackEventWithCampaign(eventName, campaignId, segmentation, 1, 0);
    }
}
