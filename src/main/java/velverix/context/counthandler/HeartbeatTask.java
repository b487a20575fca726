/*
 * Sends a heartbeat to the server at most once every four hours. The constructor compares the
 * stored lastHeartBeatEpoch with the current time and sets run, and doInBackground posts the
 * heartbeat only when run is set. The request carries the current time in seconds as the encoded
 * args value, along with manifest keys and device identifiers. The stored epoch moves forward only
 * after a 200 response whose result field equals Success, ignoring case, so a failed post is tried
 * again by the next task that is created.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.network.http.HttpClient;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;

public class HeartbeatTask extends AsyncTask<Void, Void, Void> {

	private Context context = null;
	private boolean run = false;

	public HeartbeatTask(Context c) {
		context = c;

		long syncIt = 0;
		// Four hours in milliseconds, 14,400,000.
		long interval = 4 * 60 * 60 * 1000;
		long lastSync = PreferenceStore.getLong("lastHeartBeatEpoch", context);
		long curr = System.currentTimeMillis();
		// With a last sync 3 hours ago, curr - lastSync is 10,800,000, which is below the
		// interval, so syncIt becomes -1 and run stays false. A stored value of zero or less runs
		// at once.
		if (lastSync <= 0) {
			syncIt = 0;
		} else if ((curr - lastSync) >= interval) {
			syncIt = 0;
		} else if ((curr - lastSync) < interval) {
			syncIt = -1;
		}
		if (syncIt == -1) {
		} else {
			run = true;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (run) {
			sendHeartbeat();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onPostRun(result);
	}

	// on post run
	protected void onPostRun(Void result) {
		System.gc();
	}

	// send heart beat to server
	private void sendHeartbeat() {
		JSONObject data = new JSONObject();
		try {
			// Seconds, not milliseconds, unlike the stored epoch.
			data.put("hb", System.currentTimeMillis() / 1000);
		} catch (Exception e) {
        }
		String appKey = "";
		String apiKey = "";
		String appId = "";
		try {
			Bundle bundle = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			appKey = bundle.getString("com.velverix.analytics.appkey");
			apiKey = bundle.getString("com.velverix.analytics.apikey");
			appId = bundle.getString("com.velverix.analytics.appid");
		} catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
		String body = "";
		body += "&app_key=" + appKey;
		body += "&app_id=" + appId;
		body += "&api_key=" + apiKey;
		body += "&device_id=" + Api.getDeviceId(context);
		body += "&user_id=" + Api.getUserId(context);
		body += "&android_id=" + Api.getAndroidId(context);
		body += "&childAppId=" + ContextSdk.getChildId(context);
		body += "&sdk_version=SDK_v2.1.8";
		body += "&sdk_i_version=218";
		String url = "https://api.analytics.example/i/V1/updateDeviceMetaData?";
		// args goes first and every other field already begins with &, so the body reads
		// args=...&app_key=...&app_id=... with no empty field between them.
		body = "args=" + CommonUtils.encode(data.toString()) + body;

		if (CommonUtils.isNetworkAvailable(context)) {

			HttpClient httpClient = new HttpClient(context);
			String response = httpClient.request(url, body, false);
			int code = httpClient.getResponseCode();
			boolean fail = false;
			if (code != 200) {
				fail = true;
			}
			if (response != null && response.length() > 0 && !fail) {
				try {
					JSONObject jsonResp = new JSONObject(response);
					// getString throws when result is absent, and the catch below then leaves the
					// epoch unchanged.
					String result = jsonResp.getString("result");
					if (result != null && result.length() > 0 && result.equalsIgnoreCase("Success")) {
						// set last sync time
						PreferenceStore.putLong("lastHeartBeatEpoch", System.currentTimeMillis(), context);
					}
				} catch (Exception e) {
                }
			}
		}
	}
}
