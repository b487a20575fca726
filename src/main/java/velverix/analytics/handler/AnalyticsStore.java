/*
 * Keeps one shared instance that owns session timing and turns tracked events into payloads for
 * AnalyticsSender. initialize must run first: it creates the EventStore and fills in the sender's
 * ids and store. startSession records a start time and begins a 30-second timer whose
 * flushDuration adds elapsed whole seconds to the sender's stored total. endSession stops the
 * timer and sends the remaining seconds, to which the sender adds that total. The timing methods
 * are synchronized because the timer runs on its own thread, and dispatchEvent encodes each event
 * as a one-element JSON array and routes it by key.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.utility.PreferenceStore;

public class AnalyticsStore {
    private static AnalyticsStore instance;
    private AnalyticsSender sender;
    private int pendingDuration;
    /**
     * Seconds not yet reported; only the whole part is sent, and the fraction carries over.
     */
    private double accumulatedSeconds;
    /**
     * Epoch seconds at the start of the current interval, moved forward on each flush.
     */
    private double sessionStartTime;
    private boolean sessionActive;
    private Timer flushTimer = null;
    static private String userId = "";
    private EventStore eventStore;
    /**
     * Static and overwritten by every getInstance and initialize call; the sender's upload task
     * reads it for the network and registration checks.
     */
    public static Context appContext;
    private final String sourceTag = "TSD"; 

    /**
     * Creates the instance on first use. The context passed on every call replaces appContext,
     * even when the instance already exists.
     */
    public static AnalyticsStore getInstance(Context context) {
    	try {
    		appContext = context;
    		if (instance == null) {
    			instance = new AnalyticsStore();
    		}
    	}
    	catch(Exception e)
    	{
    		
    	}
        return instance;
    }
    
    private AnalyticsStore() {
    	try
    	{
	        sender = new AnalyticsSender();
	        sessionActive = false;
	        accumulatedSeconds = 0;
	        pendingDuration = 0;
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    public void initialize(Context context, String appKey, String appId, String apiKey, String childAppId, String deviceId, String userId, String androidId, boolean isEnabled) {
    	try {
	        appContext = context;
	        eventStore = new EventStore(context);
	        
	        sender.setEnabled(isEnabled);
	        sender.setManager(this);
	        sender.setContext(context);
	        sender.setChildAppId(childAppId);
	        sender.setAppKey(appKey);
	        sender.setAppId(appId);
	        sender.setApiKey(apiKey);
	        sender.setDeviceId(deviceId);
	        sender.setUserId(userId);
	        sender.setAndroidId(androidId);
	        sender.setEventStore(eventStore);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Recreates the store from appContext and passes it to the sender, which calls this when its
     * own store is null.
     */
    public void refreshEventStore() {
    	try
    	{
    		eventStore = new EventStore(appContext);
    		sender.setEventStore(eventStore);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    public void startSession() {
    	try
    	{
	        // Cancelling any earlier timer leaves only one flush timer when startSession is called
	        // again.
	        if (flushTimer != null)
	        {
	            flushTimer.cancel();
	            flushTimer.purge();
	            flushTimer = null;
	        }
	
	        flushTimer = new Timer();
	        // First flush 30 seconds after start, then every 30 seconds.
	        flushTimer.schedule(new TimerTask()
	        {
	            @Override
	            public void run()
	            {
	                flushDuration();
	            }
	        }, 30000L, 30000L);
    	}
    	catch(Exception e)
    	{
    		
    	}
        try {
            beginSession();
        } catch (Exception e) {
        	
        }
    }

    public void endSession() {
    	try
    	{
	        if (flushTimer != null) {
	            flushTimer.cancel();
	            flushTimer.purge();
	            flushTimer = null;
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}
    	try {
    		finishSession();

    	} catch (Exception e) {
    		
    	}
    }

    private synchronized void beginSession() {
    	try
    	{
	        sessionStartTime = System.currentTimeMillis() / 1000.0;
	
	        sender.beginSession();
	
	        sessionActive = true;
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    private synchronized void finishSession() {
        if (!sessionActive) {
            return;
        }

    	try
    	{
	        // Only time since the last flush is counted here, because each flush moves
	        // sessionStartTime forward; the sender's endSession adds the total already flushed.
	        // Example: 0.4 carried plus 70.7 elapsed gives 71.1, so 71 is sent and 0.1 stays.
	        double currentTime = System.currentTimeMillis() / 1000.0;
	        accumulatedSeconds += currentTime - sessionStartTime;
	        int duration = (int)accumulatedSeconds;
	
	        sender.endSession(duration);

        accumulatedSeconds -= duration;
        sessionActive = false;
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    private synchronized void flushDuration() {
        if (!sessionActive) {
            return;
        }

        try {
            double currentTime = System.currentTimeMillis() / 1000.0;
            accumulatedSeconds += currentTime - sessionStartTime;
            // Moving the start to now counts each interval once. Example: a first flush 30.6
            // seconds in sends 30 and keeps 0.6 for the next interval.
            sessionStartTime = currentTime;
            int duration = (int)accumulatedSeconds;
            sender.accumulateDuration(duration);
            accumulatedSeconds -= duration;
        } catch (Exception e) {
        	
        }
    }

    public void setUserId(String userId) {
    	try
    	{
	    	// The same non-empty id again does nothing. userId is static, so it is shared by all
	    	// instances.
	    	if (AnalyticsStore.userId.length() > 0 && userId.equals(AnalyticsStore.userId)) {
	            return;
	        }
	        AnalyticsStore.userId = userId;
	        sender.setSessionKey(AnalyticsStore.userId);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    public void dispatchEvent(AnalyticsEvent event) {
    	try
    	{
	        JSONArray eventArray = new JSONArray();
	        JSONObject object = null;
	    	String contextEvents = "";
	    	int sessionRemoveDuration = 0;
	        try {
	        	object = new JSONObject(AppInfo.getMetrics(appContext, false));
	            object.put("key", event.key);
	            try
	            {
	            	String sessionIdValue = PreferenceStore.getString("sessionUniqueIDValue", appContext);
	            	object.put("sid", sessionIdValue);
	            }
	            catch(Exception e)
	            {
	            	
	            }
	            object.put("timestamp", event.timestamp);
	            try { // if duration is present, assume that its ending session
	    			// The _remove_duration value is taken out, and then the whole segmentation is
	    			// dropped, so this Session_End carries none. The map is the one given to
	    			// trackEvent, so the removal also shows in the caller's map.
	    			if(event.key.equalsIgnoreCase("Session_End") && event.segmentation != null) {
	    				String key = "_remove_duration";
	    				String val = event.segmentation.get(key);
	    				if(val != null && val.length() > 0) {
	    					sessionRemoveDuration = Integer.parseInt(val);
	    					event.segmentation.remove(key);
	    					event.segmentation = null;
	    				}
	    			}
	    		} catch (Exception e) {
	    		}

	            try
	            {
	            	if (event.campaignId != null) {
	            		object.put("campid", event.campaignId);
	            	}
	            }catch(Exception e)
	            {
	            	
	            }

	            try
	            {
	            	if (event.appId != null) {
	            		object.put("appid", event.appId);
	            	}
	    		} catch (Exception e) {
	
	    		}

	            if (event.segmentation != null) {
	                object.put("segmentation", new JSONObject(event.segmentation));
	            }

	        } catch (JSONException e) {
	        }
	        // If building the object threw part way, whatever was filled in so far is added here.
	        eventArray.put(object);
	        String events = eventArray.toString();
	
	        try {
	            events = java.net.URLEncoder.encode(events, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	
	        } catch (Exception e) {
	
	    	}
        
        	// Routing is by key, ignoring case. For Session_End, the duration is whole seconds
        	// since the start or last flush, minus _remove_duration. For example, a start of
        	// 1000.0, now 1125.4 and 20 removed gives 105, and endSessionWithEvents then adds the
        	// stored total.
        	if (event.key.equalsIgnoreCase("Session_End"))
        	{
        		double currentTime = System.currentTimeMillis() / 1000.0;
        		int duration = (int)(currentTime - sessionStartTime) - sessionRemoveDuration;
	        	sender.endSessionWithEvents(events, duration);
	        }
	        else if (event.key.equalsIgnoreCase("Session_Start"))
	        {
	            sender.sendStartWithEvents(events);
	        }
	        else if (event.key.equalsIgnoreCase("CSession_Start") || event.key.equalsIgnoreCase("CSession_End"))
	        {
	            // The duration comes from the event; trackAppEvent is the method here that sets
	            // it.
	            sender.sendEvents(events, event.duration);
	        } else {
	        	sender.queueCustomEvent(events, event.key);
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    
    /**
     * Stamps the event with the current time in whole seconds and passes the segmentation map by
     * reference to dispatchEvent.
     */
    public void trackEvent(String key, final Map<String, String> segmentation, int count, double sum) {
    	try
    	{
	    	AnalyticsEvent event = new AnalyticsEvent();
	        event.key = key;
	        event.segmentation = segmentation;
	        event.timestamp = System.currentTimeMillis() / 1000;
	        dispatchEvent(event);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    public void trackEventWithCampaign(String key, String campaignId, final Map<String, String> segmentation, int count, double sum) {
    	try
    	{
	    	AnalyticsEvent event = new AnalyticsEvent();
	        event.key = key;
	        event.campaignId = campaignId;
	        event.segmentation = segmentation;
	        event.timestamp = System.currentTimeMillis() / 1000;
	        dispatchEvent(event);
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
    
    public void trackAppEvent(String key, String appId, int duration) {
    	try
    	{
	    	AnalyticsEvent event = new AnalyticsEvent();
	        event.key = key;
	        event.appId = appId;
	        event.duration = duration;
	        event.timestamp = System.currentTimeMillis() / 1000;
	        dispatchEvent(event);
    	}
	    catch(Exception e)
		{
			
		}
	}
}
