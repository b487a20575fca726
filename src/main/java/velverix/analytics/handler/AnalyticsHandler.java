package velverix.analytics.handler;

import android.content.Context;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.PreferenceStore;

/**
 * Hands the app's keys and the device's ids to AnalyticsStore.
 */
public class AnalyticsHandler {

    public static void init(Context context) {
        AnalyticsStore.getInstance(context).initialize(context,
                ContextSdk.getMetaData("com.velverix.analytics.appkey", context),
                ContextSdk.getMetaData("com.velverix.analytics.appid", context),
                ContextSdk.getMetaData("com.velverix.analytics.apikey", context),
                ContextSdk.getChildId(context),
                Api.getDeviceId(context),
                Api.getUserId(context),
                Api.getAndroidId(context),
                PreferenceStore.getBoolean("analyticsallowedstate", context));
    }
}
