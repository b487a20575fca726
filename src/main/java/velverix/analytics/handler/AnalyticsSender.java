/*
 * Builds form-encoded analytics payloads and queues them in an EventStore. Each payload holds the
 * ids, timestamps, durations and URL-encoded JSON events. The queue is uploaded on a background
 * AsyncTask. Session time is kept across calls in PreferenceStore: accumulateDuration adds to a
 * stored running total and time stamp. Both end-session paths add that total to their own duration
 * and then reset both keys to -1, which marks that no session is open. Only one SendTask runs at a
 * time, guarded by a static flag that the task clears when it finishes. The setters, called from
 * AnalyticsStore.initialize, must run before any payload is built.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.network.http.HttpClient;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;

class AnalyticsSender {
    /**
     * Apart from sessionKey, these identity values are concatenated into the payloads; until their
     * setters run they are null and appear as "null" in the query string.
     */
    private String appKey, apiKey, appId, deviceId, userId, androidId, childAppId, sessionKey;
    /**
     * Queue of pending payloads; set through setEventStore, and rebuilt through the manager when
     * it is found null.
     */
    private EventStore eventStore;
    /**
     * Used only to ask AnalyticsStore to rebuild the event store when none is set.
     */
    private AnalyticsStore manager;
    private Context context;
	private static String TAG = "ContextAnalytics";
	private Thread sendThread = null;
	/**
	 * Static, so it is shared by all instances: true from runSendTask until the running SendTask
	 * finishes, and keeps a second task from starting.
	 */
	private static boolean sendingInProgress = false;
	public static boolean enabled = false;
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
    public AnalyticsSender() {
    	
    }
	public void setManager(AnalyticsStore manager) {
        this.manager = manager;
    }
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public void setChildAppId(String childAppId) {
        this.childAppId = childAppId;
    }
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    public void setEventStore(EventStore eventStore) {
        this.eventStore = eventStore;
    }
    

	/**
	 * Normalizes a duration in seconds before it is sent. Values from 0 to 10000 pass through, and
	 * larger ones become 60. Negatives from -1 to -3600 are negated, so -30 gives 30. A value
	 * below -3600 is read as a negated start time in epoch seconds and turned into the seconds
	 * elapsed since then, e.g. -(now - 120) gives 120. If that result is negative or above 10000,
	 * it also becomes 60.
	 */
	private int clampDuration(int duration)
	{
		if (duration < 0) {
            if (duration < -3600) {
                duration = (int) (System.currentTimeMillis() / 1000 - (-1 * duration));
                if (duration < 0 || duration > 10000) {
                    duration = 60;
                }
            }
            else {
                duration *= -1;
            }
        } else if(duration > 10000) {
            duration = 60;
        }
		return duration;
	}
	
    public void beginSession() {
    	try
    	{
    		// -1 in lastAnalyticsDuration means no session total is stored. Any other value is a
    		// total left by a session that was never ended, so it is closed first with
    		// endSession(0), which also queues its Session_End event.
    		long lastDuration = PreferenceStore.getLong("lastAnalyticsDuration", context);
    		if (lastDuration != -1) {
    			// some session was already running, end it.
    			endSession(0);
    		}

	        String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id"  + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + (long)(System.currentTimeMillis() / 1000.0);
	        data += "&" + "sdk_version"  + "=" + "SDK_v2.1.8";
	        data += "&" + "sdk_i_version"  + "=" + "218";
	        data += "&" + "begin_session"  + "=" + "1";
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	        data += "&" + "metrics" + "=" + AppInfo.getMetrics(context, true);
	        // Starts an upload of whatever the event store already holds.
	        runSendTask();
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Called by the flush timer: records the current time as lastAnalyticsTimeStamp and adds
     * duration to the stored running total, or starts the total at duration when the key holds -1.
     * For example, a stored 30 plus a flush of 30 stores 60; the end-session methods later add
     * this total to their own duration.
     */
    public void accumulateDuration(int duration) {
    	try
    	{
	        long timestamp = (long)(System.currentTimeMillis() / 1000.0);
	
	        String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id" + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + timestamp;
	        data += "&" + "session_duration"  + "=" + duration;
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	
	        PreferenceStore.putLong("lastAnalyticsTimeStamp", timestamp, context);
	        long lastDuration = PreferenceStore.getLong("lastAnalyticsDuration", context);
	        if(lastDuration != -1) {
	        	duration += lastDuration;
	        }
	        PreferenceStore.putLong("lastAnalyticsDuration", duration, context);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Closes the session. It folds the stored running total into duration and uses the stored
     * flush time as the timestamp, then clears both keys and builds the end-session payload.
     * Example: a stored 90 with duration 0 gives 90 seconds, which clampDuration leaves unchanged.
     */
    public void endSession(int duration) {
    	try
    	{
	    	// Kept because duration is about to have the stored total added, and the zero check
	    	// below must see the caller's value.
	    	int requestedDuration = duration;
	    	String events = "";
	    	long timestamp = (long)(System.currentTimeMillis() / 1000.0);
	
	        long lastDuration = PreferenceStore.getLong("lastAnalyticsDuration", context);
	        if(lastDuration != -1) {
	        	duration += lastDuration;
	        	timestamp = PreferenceStore.getLong("lastAnalyticsTimeStamp", context);
	
        		// The Session_End event is built from the device metrics JSON with key and current
        		// time added, then wrapped in an array and URL-encoded so it can sit in a query
        		// string.
        		JSONArray eventArray = new JSONArray();
        		JSONObject event = null;
        		try {
        			event = new JSONObject(AppInfo.getMetrics(context, false));
        			event.put("key", "Session_End");
        			event.put("timestamp", System.currentTimeMillis() / 1000);
        		} catch (JSONException e) {
        		}
        		eventArray.put(event);

        		events = eventArray.toString();
        		try {
        			events = java.net.URLEncoder.encode(events, "UTF-8");
        		} catch (UnsupportedEncodingException e) {

        		} catch (Exception e) {

        		}
        		if(requestedDuration == 0) {
        			// a zero duration also sends the end-session event right away; that call adds
        			// the stored total itself, so it is handed the requested duration
        			endSessionWithEvents(events, requestedDuration);
        		}
	        }
	    	// This reset comes after endSessionWithEvents so that call still reads the stored
	    	// total. That method also resets both keys itself; clearing them here covers the
	    	// non-zero case.
	    	PreferenceStore.putLong("lastAnalyticsTimeStamp", -1, context);
	        PreferenceStore.putLong("lastAnalyticsDuration", -1, context);
	
	        String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id" + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + timestamp;
	        data += "&" + "end_session"  + "=" + "1";
	        data += "&" + "duration"  + "=" + clampDuration(duration);
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	        data += "&" + "metrics" + "=" + AppInfo.getMetrics(context, true);
	        data += "&" + "events" + "=" + events;
	        runSendTask();
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    public void sendStartWithEvents(String events) {
    	try
    	{
	    	String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id" + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + (long)(System.currentTimeMillis() / 1000.0);
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	        data += "&" + "begin_session"  + "=" + "1";
	        data += "&" + "events" + "=" + events;
	        try {
	        	// A null store is rebuilt through the manager, which hands the new store back via
	        	// setEventStore. If there is still no store, add throws and the outer catch drops
	        	// this payload.
	        	if (eventStore == null && manager != null) {
	        		manager.refreshEventStore();
	        	}
	        } catch (Exception e) {
	        	
	        }
	        eventStore.add(data);
	        runSendTask();
    	}
    	catch(InternalError e)
    	{
    		
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Ends a session from a Session_End event. It adds the stored running total to duration,
     * clears both session keys, and queues a payload with the clamped duration and the given
     * encoded events. Example: 40 seconds from dispatchEvent plus a stored 60 sends 100.
     */
    public void endSessionWithEvents(String events, int duration) {
    	try
    	{
	    	long lastDuration = PreferenceStore.getLong("lastAnalyticsDuration", context);
	        if(lastDuration != -1) {
	        	duration += lastDuration;
	        }
	    	// After this, a later beginSession or endSession finds no open session and does not
	    	// add the same total again.
	    	PreferenceStore.putLong("lastAnalyticsTimeStamp", -1, context);
	        PreferenceStore.putLong("lastAnalyticsDuration", -1, context);
	    	String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id" + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + (long)(System.currentTimeMillis() / 1000.0);
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	        data += "&" + "duration"  + "=" + clampDuration(duration);
	        data += "&" + "end_session"  + "=" + "1";
	        data += "&" + "events" + "=" + events;
	        try {
	        	// Same null-store recovery as in sendStartWithEvents.
	        	if (eventStore == null && manager != null) {
	        		manager.refreshEventStore();
	        	}
	        } catch (Exception e) {
	        	
	        }
	
	        eventStore.add(data);
	        runSendTask();
    	}
    	catch(InternalError e)
    	{
    		
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Queues events without touching the stored session state. Duration is sent only when
     * positive, so 0 or a negative value leaves the field out.
     */
    public void sendEvents(String events, int duration) {
    	try
    	{
	    	String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id" + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + (long)(System.currentTimeMillis() / 1000.0);
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	        if(duration > 0) {
	        	data += "&" + "duration"  + "=" + duration;
	        }
	        data += "&" + "events" + "=" + events;
	        try {
	        	// Same null-store recovery as in sendStartWithEvents.
	        	if (eventStore == null && manager != null) {
	        		manager.refreshEventStore();
	        	}
	        } catch (Exception e) {
	        	
	        }
	
	        eventStore.add(data);
	
	        runSendTask();
    	}
    	catch(InternalError e)
    	{
    		
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Queues one encoded custom event with the common identity fields and starts an upload.
     */
    public void queueCustomEvent(String events, String eventName) {
    	try
    	{
	    	String data = "app_key" + "=" + appKey;
	        data += "&" + "app_id" + "=" + appId;
	        data += "&" + "api_key" + "=" + apiKey;
	        data += "&" + "device_id" + "=" + deviceId;
	        data += "&" +  "user_id" + "=" + userId;
	        data += "&" + "android_id" + "=" + androidId;
	        data += "&" + "timestamp"  + "=" + (long)(System.currentTimeMillis() / 1000.0);
	        data += "&" + "childAppId" +  "=" + ContextSdk.getChildId(context);
	        data += "&" + "events" + "=" + events;
	
	        try {
	        	if (eventStore == null && manager != null) {
	        		manager.refreshEventStore();
	        	}
	        } catch (Exception e) {
	        	
	        }
	
	        eventStore.add(data);
	
	        runSendTask();
    	}
    	catch(InternalError e)
    	{
    		
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Every queuing method ends here. When a task is already running, this returns at once and the
     * new entry waits in the event store.
     */
    private void runSendTask() {
        if (sendingInProgress) {
			return;
        }

        // Sends any queued up calls
        sendingInProgress = true;

        SendTask sendTask = new SendTask();

        // From Honeycomb on, execute() runs tasks one after another on a shared serial executor.
        // The thread pool keeps this upload from waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            sendTask.execute();
        }
    }

    /**
     * Uploads the event store in the background. onPostExecute runs on the main thread after
     * doInBackground returns, whether or not anything was sent.
     */
    class SendTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // An empty store returns before any network check.
            if (eventStore.isEmpty()) {
                return null;
            }
            uploadEvents();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        	sendingInProgress = false;
        }

        private void uploadEvents() {
        	try
        	{
	            // Uploads only when a network is available and the device is registered; otherwise
	            // every entry stays queued. An exception inside these checks is swallowed, and the
	            // upload goes ahead.
	            if (!CommonUtils.isNetworkAvailable(AnalyticsStore.appContext)) {
	               return;
	            }
	            if(!Api.isDeviceRegistered(AnalyticsStore.appContext)) {
	                return;
	            }
        	}
        	catch(Exception e)
        	{
        		
        	}

            String analyticsUrl = "";
            try {
                // Drains the store one entry at a time: next gives [key, payload], and a null
                // payload ends the loop. A failed send returns and leaves the rest for a later
                // task.
                while (true) {
                    String[] entry = eventStore.next();
                    String key = entry[0];
                    String data = entry[1];

                    if (data == null) {
                        break;
                    }
                    analyticsUrl = "";
                    // The events endpoint is chosen only for payloads containing an events field;
                    // for others the URL stays the empty string.
                    if(data.contains("events=")) {
                    	analyticsUrl += "https://analytics.example/i/V1/events?";
                    }
            		// The upload time is appended to this local copy only, so each retry carries
            		// its own send time.
            		data += "&uptimestamp=" + (long)(System.currentTimeMillis() / 1000.0);

            		try {
                		HttpClient client = null;
                		String response = "";
                		try
                		{
                			client = new HttpClient(AnalyticsStore.appContext);
                			response = client.request(analyticsUrl, data, false);
                		}
                		catch(InternalError e)
                		{
                				
                		}
                		catch (Exception e) {
                		}

                		// Only HTTP 200 with a JSON body whose result is success, ignoring case,
                		// removes the entry, followed by a 500 ms pause. Any other result or
                		// status returns and keeps the entry. A body that is not JSON, or an empty
                		// object, neither removes the entry nor stops the loop, which calls next
                		// again.
                		if (client != null && client.getResponseCode() == 200) {
		            		try {
			                	JSONObject object = new JSONObject(response);
			                	if(object != null && object.keys().hasNext()){
			                		String result = object.optString("result");
			                		if(result != null && result.length() > 0 && result.equalsIgnoreCase("success")) {
			                			eventStore.remove(key);
			                			
		            					try
		                				{
		                					Thread.sleep(500);
		                				} catch (InternalError e) {
		                				} catch (Exception e) {}
		                			}
		                			else
		                			{
		                				return;
		                			}
			                	}
		            		} catch (InternalError e) {

		            		} catch (Exception e) {
		
		            		}
		                } else {
		                    return;
		                }
            		} catch (InternalError e) {
            			return;
            		} catch (Exception e) {
            			return;
            		}
                }
        	}
            catch(InternalError e)
            {
            	
            }
        	catch(Exception e)
        	{
        		
        	}
        }
    }
}
