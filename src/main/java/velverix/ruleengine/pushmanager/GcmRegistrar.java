/*
 * Gets a GCM token through the Instance ID API, saves it in preferences together with the app
 * version code, and subscribes it to two topics built from the app id. getInstance hands out one
 * shared object and swaps in the latest context on each call. refreshRegistration is the entry
 * point, and register returns early when registration is disabled or Play services are
 * unavailable. With a stored token for the current version and no forced refresh, a background
 * task refetches the token, stores it only if it changed, and resubscribes. Otherwise
 * GcmRegisterTask fetches, subscribes and stores, retrying after five minutes on failure and
 * starting device metadata registration on success.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;

public class GcmRegistrar {

	private Context context = null;
	/**
	 * Static, so the Play services error broadcast goes out once for the life of the loaded class,
	 * whatever the instance.
	 */
	public static boolean errorBroadcastSent = false;
	/**
	 * Used by fetchGcmToken when the gcmsenderid preference is null or empty.
	 */
	public static String senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * register reads its own parameter of the same name, which shadows this field.
	 */
	public static boolean forceRefresh = false;
	private static GcmRegistrar instance = null;
	private boolean debug = false;
	private boolean registrationEnabled = true;

	public static GcmRegistrar getInstance(Context context) {
		if (instance == null) {
			instance = new GcmRegistrar();
		}

		// The context is replaced on every call, so later work uses whichever context was passed
		// last.
		instance.context = context;
		return instance;
	}

	public void setForceRefresh(boolean value) {
		forceRefresh = value;
	}

	public void setDebug(boolean flag) {
		debug = flag;
	}

	/**
	 * While disabled, register does nothing.
	 */
	public void setRegistrationEnabled(boolean flag) {
		registrationEnabled = flag;
	}

	public void stop() {
		// Only blocks later register calls; tasks that have already started keep running.
		registrationEnabled = false;
		if (debug) {
			CommonUtils.log("GcmRegistrar stopped");
		}
	}

	private GcmRegistrar() {

	}

	public void refreshRegistration(boolean force) {
		register(force);
	}

	private void register(boolean forceRefresh) {
		if (!registrationEnabled) {
			return;
		}

		if (checkPlayServices()) {

			final String storedId = this.getStoredRegisterId(context);

			// A stored id counts only if it was saved under the current app version; a forced
			// refresh, or no usable id, takes the full registration path.
			if (!storedId.isEmpty() && !forceRefresh) {
				AsyncTask<Void, Void, Void> refreshToken = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							String gcmId = fetchGcmToken();
							// The comparison ignores case, and preferences are rewritten only when
							// the token changed, but topics are resubscribed on every refresh; a
							// null token throws here, so nothing is stored or subscribed.
							if (!gcmId.equalsIgnoreCase(storedId)) {
								storeRegistration(context, gcmId);
							}
							subscribeToTopics(gcmId);
						} catch (Exception e) {

						}
						return null;

					}
				};

				// On API 11 and later, THREAD_POOL_EXECUTOR lets this task run in parallel with
				// other AsyncTasks; older platforms use execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					refreshToken
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					refreshToken.execute();
				}


			} else {

				GcmRegisterTask gcmTask = new GcmRegisterTask("GCM");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					gcmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					gcmTask.execute();
				}
			}
		}
	}

	public void onRegistrationDone() {

	}

	// checks that Google Play services are available for GCM
	private boolean checkPlayServices() {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int resultCode = availability.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			CommonUtils.log("PlayService error : "+resultCode+" , "+availability
					.isUserResolvableError(resultCode));
			if (availability
					.isUserResolvableError(resultCode)) {
				boolean eventFound = false;
				String errorType = "";
				// Only these four resolvable codes map to an event type; any other resolvable code
				// returns false without a broadcast.
				if (resultCode == ConnectionResult.SERVICE_MISSING) {
					eventFound = true;
					errorType = "InstallRequired";
				} else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
					eventFound = true;
					errorType = "UpdateRequired";
				} else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
					eventFound = true;
					errorType = "EnableRequired";
				} else if (resultCode == ConnectionResult.SERVICE_INVALID) {
					eventFound = true;
					errorType = "ReInstallRequired";
				}

				// the error broadcast is sent only once
				if (eventFound) {
					if (errorBroadcastSent) {
						return false;
					}
					errorBroadcastSent = true;
					Intent newIntent = new Intent();
					// Lets receivers in apps that are in the stopped state receive the event.
					newIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					newIntent.setAction("com.velverix.ErrorEvent");
					newIntent.putExtra("EventType", "PlayService");
					newIntent.putExtra("EventVal", errorType);
					context.sendBroadcast(newIntent);
				}

			}

			// Any result other than SUCCESS returns false, whether or not a broadcast was sent.
			return false;

		}
		return true;
	}

	// fetch appVersion for GCm registration
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup yields version 0, which is then what gets stored and compared.
			return 0;
		}
	}

	private String getStoredRegisterId(Context context) {
		String registrationId =PreferenceStore.getString(
				"lastGCMRegisterId", this.context);
		if (registrationId.isEmpty()) {

			return "";
		}

		// a registration ID stored by another app version is not used
		int registeredVersion = PreferenceStore
				.getInt("lastGCMAppVersion",
						this.context);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {

			return "";
		}
		return registrationId;
	}

	class GcmRegisterTask extends AsyncTask<String, String, String> {
		private String action = "";

		public GcmRegisterTask(String action) {
			this.action = action;
		}

		/**
		 * The result starts as the success text and is replaced by a "gcm Error" message when the
		 * token is missing or a step throws; handleResult decides from that text alone.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				result = "Device registered";
				if (action.equalsIgnoreCase("GCM")) {
					try {
						String gcmId = fetchGcmToken();

						// Without a token nothing is stored and the result reports the error.
						if (gcmId != null && !gcmId.isEmpty()) {

							// Subscribing comes first, and subscribeToTopics swallows its own
							// exceptions, so a failed subscription still lets the token be stored.
							subscribeToTopics(gcmId);
							storeRegistration(context, gcmId);

						} else {
							result = "gcm Error : no token";
						}
					} catch (Exception e) {
						result = "gcm Error :" + e.getMessage();
					}

				}

			} catch (Exception e) {
				result = "gcm Error :" + e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		protected void handleResult(String result) {
			// A failed token fetch or store gives the "Error :" result and the retry.
			if (result.contains("Error :")) {
				// set it for register after 5 minute
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// Each retry builds a new task with the same action, and a retry that
						// fails schedules another in turn.
						GcmRegisterTask gcmTask = new GcmRegisterTask(
								action);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							gcmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							gcmTask.execute();
						}
					}
				};
				// 1000 ms times 60 times 5 gives 300000 ms.
				int fiveMinutesInMillis = 1000 * 60 * 5;
				timer.schedule(task, fiveMinutesInMillis);
			} else {
				Api.startDeviceMetaDataRegister(context);
			}
		}
	}

	private String fetchGcmToken() {
		String token = null;
		try {
			String senderIdCustom = PreferenceStore.getString(
					"gcmsenderid", context);
			if (senderIdCustom == null || senderIdCustom.length() <= 0)
				senderIdCustom = senderId;

			InstanceID instanceID = InstanceID.getInstance(context);
			// On any exception the token stays null, which GcmRegisterTask reports as no token.
			token = instanceID.getToken(senderIdCustom,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			CommonUtils.log("GCM senderId : "+senderIdCustom+" , token received");

		} catch (Exception ex) {

		}

		// Returns null when getToken fails.
		return token;
	}
	private void subscribeToTopics(String token){
		try{

			GcmPubSub pubSub= GcmPubSub.getInstance(context);
			// For example, app id X with version code 12 gives /topics/X and /topics/X/12; if the
			// first subscribe throws, the second is skipped.
			pubSub.subscribe(token,"/topics/"+new ContextSdk(context).getAppId(),null);
			pubSub.subscribe(token,"/topics/"+new ContextSdk(context).getAppId()+"/"+getAppVersion(context),null);

		}catch (Exception ex){}

	}

	private void storeRegistration(Context context, String regId) {
		// Saving the version code with the id lets getStoredRegisterId drop the id after an app
		// update.
		final int appVersion = getAppVersion(context);
		PreferenceStore.putString(
				"lastGCMRegisterId", regId, this.context);
		PreferenceStore.putInt(
				"lastGCMAppVersion", appVersion, this.context);
	}
}
