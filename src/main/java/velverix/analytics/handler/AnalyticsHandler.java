package velverix.analytics.handler;

import android.content.Context;

import java.util.UUID;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;

/**
 * The analytics module that Api starts and stops: one session with its start and end events.
 * init hands the app's keys and the device's ids to AnalyticsStore.
 */
public class AnalyticsHandler {
    private Context context = null;
    private boolean debug = false;

    public AnalyticsHandler(Context context) {
        this.context = context;
    }

    public void setDebug(boolean flag) {
        debug = flag;
    }

    /**
     * Static, so it can run without a handler instance. The last argument is false when
     * "analyticsallowedstate" was never written.
     */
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

    /**
     * Re-initialises the store, since the device is registered and its ids are known by now, and
     * gives the new session its own id, which every event carries as "sid".
     */
    public void start() {
        init(context);
        // Written before startSession, so Session_Start already carries the new id.
        PreferenceStore.putString("sessionUniqueIDValue", UUID.randomUUID().toString(), context);
        AnalyticsStore store = AnalyticsStore.getInstance(context);
        store.startSession();
        store.trackEvent("Session_Start", null, 1, 0);
        if (debug) {
            CommonUtils.log("Analytics module started");
        }
    }

    public void stop() {
        AnalyticsStore store = AnalyticsStore.getInstance(context);
        // Tracked before endSession, so the end event still belongs to the session it closes.
        store.trackEvent("Session_End", null, 1, 0);
        store.endSession();
        if (debug) {
            CommonUtils.log("Analytics module stopped");
        }
    }
}
