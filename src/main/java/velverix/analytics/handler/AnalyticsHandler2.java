package velverix.analytics.handler;

import android.content.Context;

import java.util.UUID;

import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;

/**
 * The analytics module that Api starts and stops: one session with its start and end events.
 */
public class AnalyticsHandler2 {
    private Context context = null;
    private boolean debug = false;

    public AnalyticsHandler2(Context context) {
        this.context = context;
    }

    public void setDebug(boolean flag) {
        debug = flag;
    }

    /**
     * Re-initialises the store, since the device is registered and its ids are known by now, and
     * gives the new session its own id, which every event carries as "sid".
     */
    public void start() {
        AnalyticsHandler.init(context);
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
        store.trackEvent("Session_End", null, 1, 0);
        store.endSession();
        if (debug) {
            CommonUtils.log("Analytics module stopped");
        }
    }
}
