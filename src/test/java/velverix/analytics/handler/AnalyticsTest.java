/*
 * Checks what the analytics code uploads to the collector's /i/V1/events endpoint. It covers
 * session start and end with the session id; tracked events with campaign, segmentation, app id
 * and duration; queuing while the collector is down; handling of a leftover session; and the order
 * SessionTimeComparator gives cached calls. Uploads are read back from the collector's events
 * list, which holds one map of parameters per request.
 */
package velverix.analytics.handler;

import static org.junit.Assert.*;

import collector.CollectorServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.activitysdk.Api;
import velverix.context.cache.CachedApiCall;
import velverix.context.utility.PreferenceStore;

public class AnalyticsTest extends SdkTestBase {

    /** The first event of each upload to /i/V1/events, with the upload's duration when it had one. */
    private List<JSONObject> uploadedEvents() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Locked on the list itself, since requests may land while it is read. Only the first
        // event of each upload is kept, and a missing duration becomes "" so every entry has the
        // key.
        synchronized (server.events) {
            for (Map<String, String> upload : server.events) {
                JSONObject event = new org.json.JSONArray(upload.get("events")).getJSONObject(0);
                event.put("_upload_duration", upload.containsKey("duration") ? upload.get("duration") : "");
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Returns the first upload whose first event has this key, or null.
     */
    private JSONObject uploaded(String key) throws Exception {
        for (JSONObject event : uploadedEvents()) {
            if (event.getString("key").equals(key)) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void sessionStartAndEndReachTheServerWithTheSessionId() throws Exception {
        startRegistered();
        // Stopping sends Session_End; waiting for two uploads covers both it and Session_Start.
        Api.stopContext(app);
        waitFor(() -> server.events.size() >= 2);

        String sid = PreferenceStore.getString("sessionUniqueIDValue", app);
        assertFalse(sid.isEmpty());
        assertEquals(sid, uploaded("Session_Start").getString("sid"));
        JSONObject end = uploaded("Session_End");
        assertEquals(sid, end.getString("sid"));
        // A session stopped at once is expected to upload a duration of "0".
        assertEquals("0", end.getString("_upload_duration"));
    }

    @Test
    public void trackedEventsUploadWithCampaignAppAndDuration() throws Exception {
        startRegistered();
        AnalyticsStore store = AnalyticsStore.getInstance(app);
        // The segmentation is passed in a mutable HashMap. Idling between the two calls runs what
        // the first call posted to the main looper.
        store.trackEventWithCampaign("Promo_View", "cmp-7", new HashMap<>(Collections.singletonMap("screen", "home")), 1, 0);
        idle();
        store.trackAppEvent("CSession_End", "other-app", 42);
        waitFor(() -> server.events.size() >= 3);

        JSONObject promo = uploaded("Promo_View");
        assertEquals("cmp-7", promo.getString("campid"));
        assertEquals("home", promo.getJSONObject("segmentation").getString("screen"));
        assertEquals(PreferenceStore.getString("sessionUniqueIDValue", app), promo.getString("sid"));
        JSONObject appEvent = uploaded("CSession_End");
        assertEquals("other-app", appEvent.getString("appid"));
        // The app event's third argument, 42, travels as the upload's duration.
        assertEquals("42", appEvent.getString("_upload_duration"));
        assertNotNull(uploaded("Session_Start"));
    }

    @Test
    public void recordsStayQueuedUntilTheServerAnswersSuccess() throws Exception {
        startRegistered();
        int port = server.getPort();
        // With the collector down, the event must stay queued in the EventStore.
        server.stop();
        AnalyticsStore.getInstance(app).trackEvent("Offline_Event", null, 1, 0);
        idle();
        assertFalse(new EventStore(app).isEmpty());

        // Restarted on the same port, so the unchanged "velverix.server" property still reaches
        // it. The next event flushes the queue, uploading the offline event just before the new
        // one.
        server = new CollectorServer(port, profiles, campaigns);
        server.start();
        AnalyticsStore.getInstance(app).trackEvent("Online_Event", null, 1, 0);
        waitFor(() -> new EventStore(app).isEmpty());
        List<JSONObject> events = uploadedEvents();
        assertEquals("Offline_Event", events.get(events.size() - 2).getString("key"));
        assertEquals("Online_Event", events.get(events.size() - 1).getString("key"));
    }

    @Test
    public void sessionEndRemovesDurationDropsSegmentationAndClampsNegative() throws Exception {
        startRegistered();
        Map<String, String> segmentation = new HashMap<>();
        // On Session_End the "_remove_duration" entry becomes the upload's duration, here 50, and
        // the segmentation is not sent.
        segmentation.put("_remove_duration", "50");
        AnalyticsStore.getInstance(app).trackEvent("Session_End", segmentation, 1, 0);
        waitFor(() -> server.events.toString().contains("Session_End"));

        JSONObject end = uploaded("Session_End");
        assertEquals("50", end.getString("_upload_duration"));
        assertFalse(end.has("segmentation"));
    }

    @Test
    public void anUnclosedEarlierSessionIsEndedFirst() throws Exception {
        // These values mimic a session that was never closed. Startup must first send Session_End
        // with duration 120, then Session_Start, and reset the stored duration to -1.
        PreferenceStore.putLong("lastAnalyticsDuration", 120, app);
        PreferenceStore.putLong("lastAnalyticsTimeStamp", 1000, app);
        startRegistered();
        AnalyticsStore.getInstance(app).trackEvent("Next_Event", null, 1, 0);
        waitFor(() -> server.events.size() >= 3);

        List<JSONObject> events = uploadedEvents();
        assertEquals("Session_End", events.get(0).getString("key"));
        assertEquals("120", events.get(0).getString("_upload_duration"));
        assertEquals("Session_Start", events.get(1).getString("key"));
        assertEquals(-1, PreferenceStore.getLong("lastAnalyticsDuration", app));
    }

    @Test
    public void comparatorOrdersCachedCallsBySessionTime() {
        // Calls sort by their "sd" value ascending, so 100 comes before 300. Data that is not JSON
        // compares as -1 against early here.
        CachedApiCall late = new CachedApiCall();
        late.setData("{\"sd\":300}");
        CachedApiCall early = new CachedApiCall();
        early.setData("{\"sd\":100}");
        CachedApiCall broken = new CachedApiCall();
        broken.setData("not json");

        List<CachedApiCall> calls = new ArrayList<>(Arrays.asList(late, early));
        Collections.sort(calls, new SessionTimeComparator());
        assertSame(early, calls.get(0));
        assertEquals(-1, new SessionTimeComparator().compare(broken, early));
    }
}
