/*
 * Runs the SDK as a sticky Android background service and keeps shared device identifiers in
 * static fields backed by preferences. Callers start it through startContext, which saves the
 * config, starts the service and marks the run active. onStartCommand sets up logging and debug
 * flags, then loadModules waits for the connector callback before registerDevice either launches
 * registration or calls initModules. The two metadata upload methods run only after registration
 * and send just the fields that changed since the last accepted upload. stopContext and onDestroy
 * end the modules through stopModules, and isIdle decides whether onDestroy may stop them.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import logging.core.FileLogWriter;
import logging.core.LogManager;
import logging.core.LogStorage;
import logging.core.Logger;
import logging.core.LogcatWriter;
import velverix.network.http.HttpClient;
import velverix.analytics.handler.AnalyticsHandler;
import velverix.analytics.handler.AppInfo;
import velverix.context.cache.LocalDatabase;
import velverix.context.counthandler.CountHandler;
import velverix.context.voting.VotingManager;
import velverix.context.device.DataCollector;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;
import velverix.jni.connector.ConnectorCallback;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.campaign.RuleManager;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/**
 *
 * Background service that manages the SDK modules
 *
 */
public class Api extends Service  {
	private static String TAG = "Api";
	
    public static boolean DEBUG = false;

	/**
	 * Module handles, each created at most once by initModules and stopped by stopModules; they
	 * stay null until the device is registered and initModules has run.
	 */
	private VotingManager votingManager = null;
	private GcmRegistrar pushManager = null;
	private RuleManager ruleManager = null;
	private CountHandler countHandler = null;
    private AnalyticsHandler analyticsHandler = null;
    private DataCollector contextTracker = null;
	
	/**
	 * Application context shared by the static helpers and the instance methods; it is set in
	 * onCreate, onStartCommand, startContext and stopContext, so anything reading it depends on
	 * one of those having run first.
	 */
	private static Context appContext = null;
	/**
	 * The service object that the module getters read through; it is set on create and start,
	 * built by getInstance when absent, and cleared by stopModules.
	 */
	private static Api instance = null;
	
	/**
	 * Cleared by onStartCommand and set again on every stop path; getInstance also rewrites it
	 * depending on whether an instance already existed.
	 */
	public static boolean isApiServiceStopped = true;
	
	/**
	 * Process-wide identifier caches where an empty string means not loaded yet; each getter fills
	 * its cache from preferences before doing any lookup.
	 */
	public static String deviceIdVal = "";
	public static String androidIdVal = "";
	public static String userIdVal = "";
    /**
     * Last limit-ad-tracking answer, written only by the background task in getIsLimitedTracking;
     * it stays false until a lookup succeeds.
     */
    private static boolean isLimitedTracking = false;

    /**
     * Written by the device id task: true when the advertising id lookup returns, false when it
     * throws any exception.
     */
    public static boolean isPlayServiceWorking = true;
    /**
     * Becomes true once the first limit-tracking lookup finishes, even a failed one, so a caller
     * can tell a checked false from a not-yet-checked one.
     */
    public static boolean isLimitedTrackingFound = false;

    
	/**
	 * Resolves the device id from memory, then from the "sdkDeviceId" preference, and only then
	 * through a background lookup. The method returns at once and does not wait for that task, so
	 * on a first run with nothing stored it usually returns an empty string and later calls return
	 * the persisted value. Several calls made before the task persists a value can each start
	 * their own task.
	 */
	public static String getDeviceId(final Context context) 
	{
		if(deviceIdVal==null || deviceIdVal.length()<=0)
		{
			// try to get from preference
			String storedValue = PreferenceStore.getString("sdkDeviceId", context);
			if(storedValue!=null && storedValue.length()>0)
			{
				deviceIdVal = storedValue;
			}
			else
			{
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

                    // getAdvertisingIdInfo blocks and throws IllegalStateException on the main
                    // thread, which is why the lookup runs in this task. Every failure type only
                    // clears isPlayServiceWorking and falls through to the ANDROID_ID fallback
                    // below.
                    protected Void doInBackground(Void... params) {
                        try
                        {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            deviceIdVal =adInfo.getId();
                            // A user who opted out of ad tracking gets this all-zero id, shared by
                            // every such device, so it is not used.
                            if ("00000000-0000-0000-0000-000000000000".equals(deviceIdVal)) {
                                deviceIdVal = "";
                            }
                            isPlayServiceWorking = true;
                        }
                        catch (IllegalStateException le){
                            isPlayServiceWorking = false;
                        }
                        catch (GooglePlayServicesRepairableException ge){
                            isPlayServiceWorking = false;
                        }
                        catch (IOException ioe){
                            isPlayServiceWorking = false;
                        }
                        catch (GooglePlayServicesNotAvailableException gnae){
                            isPlayServiceWorking = false;
                        }
                        catch (Exception e)
                        {
                            isPlayServiceWorking = false;
                        }

                        // Falls back to ANDROID_ID only when no usable advertising id was
                        // obtained. An empty result is never persisted, so the next call retries.
                        if(deviceIdVal==null || deviceIdVal.length()<=0)
                        {
                            try
                            {
                                deviceIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            }
                            catch (Exception e){}
                        }

                        if(deviceIdVal!=null && deviceIdVal.length()>0)
                        {
                            PreferenceStore.putString("sdkDeviceId", deviceIdVal, context);
                        }

                        return null;
                    }
                };

                // From Honeycomb on, plain execute runs AsyncTasks one after another on a single
                // thread, so the thread pool keeps this lookup from waiting behind other SDK
                // tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
			}
		}
		
		return deviceIdVal;
	}
	
	/**
	 * Works like getDeviceId but reads the secure setting synchronously, with the "sdkAndroidId"
	 * preference as its cache. When the setting read throws or yields nothing, nothing is stored,
	 * and the result can be empty or null; the next call then tries again.
	 */
	public static String getAndroidId(Context context) 
	{
		if(androidIdVal==null || androidIdVal.length()<=0)
		{
			// try to get from preference
			String storedValue = PreferenceStore.getString("sdkAndroidId", context);
			if(storedValue!=null && storedValue.length()>0)
			{
				androidIdVal = storedValue;
			}
			else
			{
				if(androidIdVal==null || androidIdVal.length()<=0)
				{
					try
					{
						androidIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					catch (Exception e){}
				}
				
				if(androidIdVal!=null && androidIdVal.length()>0)
				{
					PreferenceStore.putString("sdkAndroidId", androidIdVal, context);
				}
			}
		}
		
		return androidIdVal;
	}

    /**
     * Only reads the "deviceServerUserId" preference, which this class never writes. An empty
     * result is not cached, so each call rereads the preference until a value appears.
     */
    public static String getUserId(final Context context)
    {
        if(userIdVal==null || userIdVal.length()<=0)
        {
            // try to get from preference
            String storedValue = PreferenceStore.getString("deviceServerUserId", context);
            if(storedValue!=null && storedValue.length()>0)
            {
                userIdVal = storedValue;
            }
            else
            {
                userIdVal = ""; // no user id
            }
        }

        return userIdVal;
    }

    /**
     * Starts a fresh lookup and returns the value already held, so the answer is always one lookup
     * behind. For example, the first call returns false; if the task then sets true, the second
     * call returns true.
     */
    public static boolean getIsLimitedTracking(final Context context)
    {
        // refresh the limited tracking state on a background thread and return the last known value
        {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                protected Void doInBackground(Void... params) {
                    try
                    {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        isLimitedTracking = adInfo.isLimitAdTrackingEnabled();
                    }
                    catch (IllegalStateException le){
                    }
                    catch (GooglePlayServicesRepairableException ge){
                    }
                    catch (IOException ioe){
                    }
                    catch (GooglePlayServicesNotAvailableException gnae){
                    }
                    catch (Exception e)
                    {
                    }
                    // Set even when the lookup threw, marking that an attempt finished and not
                    // that it succeeded.
                    isLimitedTrackingFound = true;
                    return null;
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }


        return isLimitedTracking;
    }

    /**
     * Uploads the package name and time zone offset, but only for a registered device and only
     * when they differ from the last snapshot the server accepted. All the work, including the
     * network request, runs on a pool thread; the context is passed as the task parameter.
     */
    public static void startAppMetaDataRegister(final Context context)
    {
        boolean isRegd = isDeviceRegistered(context);
        if(!isRegd)
            return;

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>(){

            protected Void doInBackground(Object... params) {
                Context context = (Context)params[0];
                String appKey = "", apiKey = "", appId = "";// get meta data
                String result = "";
                JSONObject metaDataObj = null;
                JSONObject toBeSaved = new JSONObject();
                boolean isUpdate = false;
                try {
                    toBeSaved.put("pkg", context.getPackageName());
                    // The offset is in seconds and includes daylight saving at the current
                    // instant. For example, UTC+5:30 gives 19800000 ms / 1000 = 19800.
                    toBeSaved.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000);
                }
                catch (Exception e) { }

                // Holds the full snapshot from the last upload the server accepted, stored as JSON
                // text; when it is empty the whole snapshot is sent.
                String strVal = PreferenceStore.getString("lastAppMetaDataSaved", context);
                if(strVal==null || strVal.length()<=0)
                {
                    metaDataObj = toBeSaved;
                    isUpdate = true;
                }
                else
                {
                    try
                    {
                        // If the stored text is not valid JSON, the exception lands in the empty
                        // catch with isUpdate still false, so nothing is sent on this call.
                        JSONObject lastSaved = new JSONObject(strVal);
                        metaDataObj = null;
                        if(lastSaved!=null && lastSaved.length()>0)
                        {
                            // Only the entries that getChangedValues returns are sent; when it
                            // returns nothing the task ends without a request.
                            JSONObject toSendObj = CommonUtils.getChangedValues(lastSaved, toBeSaved);
                            if(toSendObj!=null && toSendObj.length()>0)
                            {
                                metaDataObj = toSendObj;
                                isUpdate = true;
                            }
                        }
                        else
                        {
                            metaDataObj = toBeSaved;
                            isUpdate = true;
                        }
                    }
                    catch (Exception e) { }
                }

                if(!isUpdate)
                {
                    return null; // no update needed
                }

                String url = "https://collector.example/i/V1/updateAppMetaData?";
                String requestParams = "";
                try
                {
                    // Keys come from the application's manifest meta-data. If the app has no
                    // meta-data bundle, the NullPointerException is caught and all three keys stay
                    // empty strings.
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = appInfo.metaData;
                    appKey = bundle.getString("com.velverix.analytics.appkey");
                    apiKey = bundle.getString("com.velverix.analytics.apikey");
                    appId = bundle.getString("com.velverix.analytics.appid");
                }
                catch (PackageManager.NameNotFoundException e) {
                }
                catch (NullPointerException ne)
                {
                }

                requestParams += "&app_key=" + appKey;
                requestParams += "&app_id=" + appId;
                requestParams += "&api_key=" + apiKey;
                // The device id may still be empty here if its background lookup has not finished.
                requestParams += "&device_id=" + Api.getDeviceId(context);
                requestParams += "&user_id=" + Api.getUserId(context);
                requestParams += "&android_id=" + Api.getAndroidId(context);
                requestParams += "&childAppId=" + ContextSdk.getChildId(context);
                requestParams += "&sdk_version=SDK_v2.1.8";
                requestParams += "&sdk_i_version=218";

                // The body is form-style: args=<encoded JSON> followed by the &-joined
                // identifiers. metaDataObj is non-null at this point because every branch that
                // sets isUpdate also sets it.
                String finalData = "args=" + CommonUtils.encode(metaDataObj.toString());
                finalData += requestParams;

                HttpClient client = new HttpClient(context);
                result = client.request(url, finalData, true);

                // A length above 2 rules out empty replies such as "{}". The reply must also carry
                // result equal to Success, ignoring case, before anything is stored.
                if(client.getResponseCode()==200 && result!=null && result.length()>2)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);
                        String resultDat = jsonObject.getString("result");
                        if(resultDat!=null && resultDat.length()>0)
                        {
                            if(resultDat.equalsIgnoreCase("Success"))
                            {
                                // The full snapshot is stored, not the diff, so the next
                                // comparison covers every current field. After any failure nothing
                                // is stored and the next call sends the same changes again.
                                PreferenceStore.putString("lastAppMetaDataSaved", toBeSaved.toString(), context);
                            }
                        }
                    }
                    catch (Exception e) { }
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        } else {
            task.execute(context);
        }
    }

    /**
     * Same flow as startAppMetaDataRegister, but the snapshot comes from AppInfo.getDeviceInfo, it
     * is compared against "lastDeviceMetaDataSaved", and it goes to the device metadata endpoint.
     */
    public static void startDeviceMetaDataRegister(final Context context)
    {
        boolean isRegd = isDeviceRegistered(context);
        if(!isRegd)
            return;

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>(){

            protected Void doInBackground(Object... params) {
                Context context = (Context)params[0];
                String appKey = "", apiKey = "", appId = "";// get meta data
                String result = "";
                JSONObject metaDataObj = null;
                // The cast assumes getDeviceInfo returns a JSONObject when called with both flags
                // false.
                JSONObject toBeSaved = (JSONObject)AppInfo.getDeviceInfo(context, false, false);
                boolean isUpdate = false;

                String strVal = PreferenceStore.getString("lastDeviceMetaDataSaved", context);
                if(strVal==null || strVal.length()<=0)
                {
                    metaDataObj = toBeSaved;
                    isUpdate = true;
                }
                else
                {
                    try
                    {
                        JSONObject lastSaved = new JSONObject(strVal);
                        metaDataObj = null;
                        if(lastSaved!=null && lastSaved.length()>0)
                        {
                            JSONObject toSendObj = CommonUtils.getChangedValues(lastSaved, toBeSaved);
                            if(toSendObj!=null && toSendObj.length()>0)
                            {
                                metaDataObj = toSendObj;
                                isUpdate = true;
                            }
                        }
                        else
                        {
                            metaDataObj = toBeSaved;
                            isUpdate = true;
                        }
                    }
                    catch (Exception e) { }
                }

                if(!isUpdate)
                {
                    return null; // no update needed
                }

                String url = "https://collector.example/i/V1/updateDeviceMetaData?";
                String requestParams = "";
                try
                {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = appInfo.metaData;
                    appKey = bundle.getString("com.velverix.analytics.appkey");
                    apiKey = bundle.getString("com.velverix.analytics.apikey");
                    appId = bundle.getString("com.velverix.analytics.appid");
                }
                catch (PackageManager.NameNotFoundException e) {
                }
                catch (NullPointerException ne)
                {
                }

                requestParams += "&app_key=" + appKey;
                requestParams += "&app_id=" + appId;
                requestParams += "&api_key=" + apiKey;
                requestParams += "&device_id=" + Api.getDeviceId(context);
                requestParams += "&user_id=" + Api.getUserId(context);
                requestParams += "&android_id=" + Api.getAndroidId(context);
                requestParams += "&childAppId=" + ContextSdk.getChildId(context);
                requestParams += "&sdk_version=SDK_v2.1.8";
                requestParams += "&sdk_i_version=218";

                String finalData = "args=" + CommonUtils.encode(metaDataObj.toString());
                finalData += requestParams;

                HttpClient client = new HttpClient(context);
                result = client.request(url, finalData, true);

                if(client.getResponseCode()==200 && result!=null && result.length()>2)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);
                        String resultDat = jsonObject.getString("result");
                        if(resultDat!=null && resultDat.length()>0)
                        {
                            if(resultDat.equalsIgnoreCase("Success"))
                            {
                                PreferenceStore.putString("lastDeviceMetaDataSaved", toBeSaved.toString(), context);
                            }
                        }
                    }
                    catch (Exception e) { }
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        } else {
            task.execute(context);
        }
    }

	/**
	 * Stores the context and this instance early so static callers can reach the service before
	 * onStartCommand; failures are ignored.
	 */
	public void onCreate ()
	{
        try
        {
            appContext = getApplicationContext();
            instance = this;
        }
        catch (Exception k){}
	}
	
	/**
	 * Marks the service stopped; the modules are shut down only when isIdle reports nothing
	 * active, and otherwise they are left as they are.
	 */
	public void onDestroy ()
	{
        stopIfIdle();
	}

    /**
     * Schedules this same service to start again 3000 ms after the app's task is removed.
     * ELAPSED_REALTIME does not wake the device, so while asleep the start happens at the next
     * wake. FLAG_ONE_SHOT with request code 1 makes the PendingIntent usable once.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CommonUtils.log("Tracker : Task removed, attempting restart in 3 seconds");

        Intent myIntent = new Intent(getApplicationContext(), this.getClass());
        myIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, myIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000,
                pendingIntent);
    }

    /**
     * Runs on every start or restart and refreshes the context, instance, logging and debug flags
     * before loading modules. Exceptions are swallowed, so a failure leaves the modules unloaded
     * while the service stays sticky.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try
        {
            appContext = getApplicationContext();
            instance = this;
            // Passing false attaches only the file writer.
            setupLogging(false);

            CommonUtils.log("Tracker Service invoked : " + flags + " , " + startId);

            // Service is being (re)started
            boolean debugState = PreferenceStore.getBoolean("debugallowedstate", appContext);
            HttpClient.setDebug(debugState);
            CommonUtils.setDebug(debugState);
            LocalDatabase.setDebug(debugState);

            isApiServiceStopped = false;

            // Module setup continues asynchronously from the connector callback, so the getters
            // can return null right after this call.
            loadModules();
        }
        catch (Exception e) { }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Creates and starts each module only if its field is null, which makes repeated calls
     * harmless. The voting manager starts first and the context tracker last, and stopModules
     * stops them in a different order.
     */
    public void initModules()
    {
        getDeviceId(appContext); //To collect and store device id to preference, if not there.

        if(votingManager==null)
        {
            votingManager = new VotingManager(appContext);
            votingManager.setDebug(false);
            votingManager.start(); // start it
        }

        if(pushManager==null)
        {
            pushManager = GcmRegistrar.getInstance(appContext);
            pushManager.setDebug(false);
            // The push manager is only fetched and configured here, with registration disabled;
            // start is not called on it.
            pushManager.setRegistrationEnabled(false);
        }

        if(countHandler==null)
        {
            countHandler = new CountHandler(appContext);
            countHandler.setDebug(false);
            countHandler.start(); // start it
        }

        if(ruleManager==null)
        {
            ruleManager = new RuleManager(appContext);
            ruleManager.setDebug(false);
            ruleManager.start(); // start it
        }

        if(analyticsHandler==null)
        {
            analyticsHandler = new AnalyticsHandler(appContext);
            analyticsHandler.setDebug(false);
            analyticsHandler.start(); // start it
        }

        if(contextTracker==null)
        {
            contextTracker = new DataCollector(appContext);
            contextTracker.setDebug(false);
            contextTracker.start(); // start it
        }
    }

    /**
     * The modules are registered only after the connector reports its module loaded through
     * encryptModuleLoaded; until then no module exists.
     */
    public void loadModules()
    {
        CommonUtils.log("Tracker load modules");
        ConnectorManager.getInstance(getApplicationContext(), new ConnectorCallback() {
            @Override
            public void encryptModuleLoaded() {
                CommonUtils.log("Tracker modules loaded");

                // modules have loaded, now register
                // start device registration tasks
                Api.this.registerDevice();
            }
        });
    }

    /**
     * An unregistered device gets a RegisterDeviceTask built with the shared context and instance.
     * Only an already registered device reaches initModules from this method.
     */
    public void registerDevice()
    {
        if(!PreferenceStore.getBoolean("deviceFirstRegister", appContext))
        {
            CommonUtils.log("Tracker register device");
            final RegisterDeviceTask regTask = new RegisterDeviceTask(appContext, instance);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                regTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                regTask.execute();
            }
        }
        else
        {
            CommonUtils.log("Tracker device registered");

            // init modules, if not yet inited
            initModules();
        }
    }

    /**
     * Reads the same flag that registerDevice checks, and it gates both metadata uploads.
     */
    public static boolean isDeviceRegistered(Context context)
    {
        return PreferenceStore.getBoolean("deviceFirstRegister", context);
    }

    /**
     * Writes the log to tracker_log_fld under the external storage root when that storage is
     * available, otherwise under the app's files directory, as trackersdk_<package>.txt. For
     * example: <filesDir>/tracker_log_fld/trackersdk_<package>.txt.
     */
    private void setupLogging(boolean hasPermission) {
        String type = ".txt";
        String logFileName = "trackersdk_" + appContext.getPackageName() + type;

        String logFilePath =  LogStorage.isExternalStorageAvailable() ?
                Environment.getExternalStorageDirectory().getPath() +
                        System.getProperty("file.separator") :
                appContext.getFilesDir().getAbsolutePath() + System.getProperty("file.separator");

        logFilePath += "tracker_log_fld" + System.getProperty("file.separator");
        System.out.println("LogFile : " + logFilePath + logFileName);

        FileLogWriter fileWriter = new FileLogWriter(logFilePath, logFileName);
        // Tells the writer which of the two roots was chosen, so it matches the path built above.
        fileWriter.setUseInternalStorage(!LogStorage.isExternalStorageAvailable());
        //  Starting a new file every 1 MB to prevent a gigantic log file from being created.
        fileWriter.setMaxFileSize(1024 * 1024);

        Logger logger = new Logger();
        logger.addWriter(fileWriter);

        // When hasPermission is false, the && stops evaluation, so the telephony service is never
        // queried and no logcat writer is added.
        if (hasPermission && ("000000000000000".equals(((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE))
                .getDeviceId()) || "debug".equals("debug"))) {
            logger.addWriter(new LogcatWriter("Tracker"));
        }

        // Installs this logger for the whole process with DEBUG as the minimum level.
        LogManager.configure(logger, Log.DEBUG);
    }

    /**
     * Matches a running service by both class name and package, so a class with the same name in
     * another app does not count. Any exception, such as a missing ActivityManager, gives false.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context)
    {
        try
        {
            String currentPackageName = context.getApplicationContext().getPackageName();

            final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
            {
                if (serviceClassName.equals(runningServiceInfo.service.getClassName()) &&
                        currentPackageName.equals(runningServiceInfo.service.getPackageName()))
                {
                    return true;
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * These four preference keys must stay identical to the ones getSdkConfigInfo reads, or saved
     * settings will not be read back.
     */
    private static void saveConfig(SdkConfig config, Context context)
    {
        PreferenceStore.putBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
        PreferenceStore.putBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
        PreferenceStore.putBoolean("debugallowedstate", config.getDebuggingStateAllowed(), context);
        PreferenceStore.putString("gcmsenderid", config.getGcmSenderId(), context);
    }

    /**
     * Rebuilds an SdkConfig from the preferences saveConfig wrote; handlePhoneRestartState uses it
     * to restart with the last saved settings.
     */
    public static SdkConfig getSdkConfigInfo(Context context)
    {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(PreferenceStore.getBoolean("analyticsallowedstate", context));
	    config.setRuleEngineEventStateAllowed(PreferenceStore.getBoolean("ruleallowedstate", context));
	    config.setDebuggingStateAllowed(PreferenceStore.getBoolean("debugallowedstate", context));
	    config.setGcmSenderId(PreferenceStore.getString("gcmsenderid", context));

        return config;
    }

    /**
     * Entry point for callers. The config is saved before the service starts because
     * onStartCommand reads the debug flag from preferences. A null config keeps whatever was saved
     * before.
     */
    public static void startContext(Context context, SdkConfig config)
    {
	    appContext = context.getApplicationContext();
	    if(config!=null)
        {
            saveConfig(config, context);
        }
	    // init analytics handler
        AnalyticsHandler.init(context);

	    // at first start api service
	    Intent serviceIntent = new Intent(context, Api.class);
	    // Delivers onStartCommand, which in turn loads the modules.
	    context.startService(serviceIntent);

        // set default referral and installer if not set
        setDefaultInstallRef(context);

	    // While this flag is true isIdle stays false, and handlePhoneRestartState treats the run
	    // as one to bring back.
	    PreferenceStore.putBoolean("isDevRunActive", true,  context);
    }

    /**
     * Fills the "_ref" and "_installer" custom variables only when they are empty, so an existing
     * value is never overwritten. Each check has its own try, so a failure in one does not skip
     * the other.
     */
    public static void setDefaultInstallRef(Context context)
    {
        // check for referral
        try
        {
            String refVal = (String)ContextSdk.getCustomVariable("_ref", context);
            if(refVal==null || refVal.length()<=0)
            {
                // we have to set self
                ContextSdk.setCustomVariable("_ref", "self", context);
            }
        }
        catch (Exception e)
        {
        }

        // check for installer
        try
        {
            String refVal = (String)ContextSdk.getCustomVariable("_installer", context);
            if(refVal==null || refVal.length()<=0)
            {
                // we have to set
                final String installer = context.getPackageManager()
                        .getInstallerPackageName(context.getPackageName());

                if(installer != null && installer.length()>0) {
                    ContextSdk.setCustomVariable("_installer", installer, context);
                } else {
                    ContextSdk.setCustomVariable("_installer", "self", context);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
	
	/**
	 * Returns the live service object, or builds a bare one and runs onStartCommand on it, whose
	 * own catch absorbs failures. The stopped flag ends up true for a newly built object and false
	 * for an existing one.
	 */
	public static Api getInstance()
	{
        if(instance==null)
        {
            instance = new Api();
            instance.onStartCommand(null, 0, 0);
            isApiServiceStopped = true;
        }
        else
        {
            isApiServiceStopped = false;
        }
        return instance;
	}
	
	/**
	 * All of these getters read through the static instance, not through this object, so they
	 * throw once stopModules has cleared it.
	 */
	public VotingManager getVotingManager()
	{
		return instance.votingManager;
	}
	
	public GcmRegistrar getPushManager()
	{
		return instance.pushManager;
	}
	
	public RuleManager getRuleManager()
	{
		return instance.ruleManager;
	}
	
	public CountHandler getCountHandler()
	{
		return instance.countHandler;
	}

    public AnalyticsHandler getAnalyticsHandler() {
        return instance.analyticsHandler;
    }

    public DataCollector getContextTracker() {
        return instance.contextTracker;
    }

    /**
     * The service counts as idle only when all three preference flags are false; any single one
     * set keeps the modules running through onDestroy.
     */
    public boolean isIdle()
	{
		return (!PreferenceStore.getBoolean("isDemoCacheFull", appContext) &&
                !PreferenceStore.getBoolean("isRulesActive", appContext) &&
                !PreferenceStore.getBoolean("isDevRunActive", appContext));
	}

    /**
     * Clears the active-run flag so a later restart check will not start the service again, then
     * stops every module. A null context skips both steps and only marks the service stopped.
     */
    public static void stopContext(Context context) {
        // stop from here the ruleManager and votingManager
        isApiServiceStopped = true;
        appContext = context != null ? context.getApplicationContext() : null;
        if(appContext!=null)
        {
            PreferenceStore.putBoolean("isDevRunActive", false, appContext);
            getInstance().stopModules();
        }
    }

    /**
     * Starts the service again with its saved config, but only when a run was active and this
     * package's service is not found running.
     */
    public static void handlePhoneRestartState(Context context)
    {
        // check if it was active, if yes, and api not running, start it again
        boolean wasActive = PreferenceStore.getBoolean("isDevRunActive", context);
        if(wasActive)
        {
           boolean isAlreadyRunning = isServiceRunning(Api.class.getName(), context);
            if(!isAlreadyRunning)
            {
                startContext(context, getSdkConfigInfo(context));
            }
        }
    }
	
	/**
	 * Does nothing when no instance exists, since stopModules has already run.
	 */
	private void stopIfIdle() {
        if(instance!=null)
        {
            isApiServiceStopped = true;
            if(isIdle())
                stopModules();
        }
    }

    /**
     * Each stop runs in its own try, so a null module or a failing stop does not prevent the rest
     * from stopping.
     */
    private void stopModules()
    {
        try {
            getInstance().getAnalyticsHandler().stop();
        } catch (Exception e) { }
        try {
            getInstance().getVotingManager().stop();
        } catch (Exception e) { }
        try {
            getInstance().getContextTracker().stop();
        } catch (Exception e) { }
        try {
            getInstance().getPushManager().stop();
        } catch (Exception e) { }
        try {
            getInstance().getCountHandler().stop();
        } catch (Exception e) { }
        try {
            getInstance().getRuleManager().stop();
        } catch (Exception e) { }

        // Clearing instance makes the next getInstance build a new object and stops the getters
        // from returning old modules.
        stopSelf();
        instance = null;
        // set again, since the getInstance calls above mark the service as running
        isApiServiceStopped = true;
    }

    /**
     * Routes an event by its name, ignoring case, to the voting or rule manager together with the
     * campaign data. Unknown names are ignored, and exceptions are swallowed, such as a null name
     * or a module that is not initialized. msgReceived is not used.
     */
    public void dispatchEvent(String eventName, String msgReceived, String campaignDat)
    {
        try
        {
            if (eventName.equalsIgnoreCase("votingmgr_start_voting")) {
                getVotingManager().startVoting(campaignDat);
            } else if (eventName.equalsIgnoreCase("votingmgr_already_voted")) {
                getVotingManager().onAlreadyVoted(campaignDat);
            } else if(eventName.equalsIgnoreCase("rulemgr_context_change_event")) {
                getRuleManager().onContextChange(campaignDat);
            }
        }
        catch (Exception e){}
    }

}
