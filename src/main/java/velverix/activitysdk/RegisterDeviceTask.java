/*
 * Registers the device on a background thread and continues start-up on the main thread.
 * doInBackground posts the encoded device info plus the id parameters, then stores the returned
 * user id and a first-register flag. onPostExecute then initialises the Api's modules and starts
 * the app and device metadata uploads. On failure it only logs the response code.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.analytics.handler.AppInfo;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;
import velverix.network.http.HttpClient;

/**
 * Registers the device with the server once. Only a 200 response with result "Success" stores
 * the server's user id and initialises the modules; otherwise nothing is initialised.
 */
public class RegisterDeviceTask extends AsyncTask<Void, Void, Boolean> {
    private Context context = null;
    private Api api = null;

    public RegisterDeviceTask(Context context, Api api) {
        this.context = context;
        this.api = api;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = "https://collector.example/i/V1/registerDevice?";
        String data = "args=" + AppInfo.getDeviceInfo(context, true, true);
        data += ContextSdk.getIdParams(context);

        HttpClient client = new HttpClient(context);
        String result = client.request(url, data, true);
        // Requiring more than two characters rules out an empty body or a bare "{}" before
        // parsing.
        if (client.getResponseCode() == 200 && result != null && result.length() > 2) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing "result" or "user_id" throws, and the exception falls through to the
                // failure log below.
                if (jsonObject.getString("result").equalsIgnoreCase("Success")) {
                    PreferenceStore.putString("deviceServerUserId", jsonObject.getString("user_id"), context);
                    PreferenceStore.putBoolean("deviceFirstRegister", true, context);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        CommonUtils.log("Tracker device registration failed : " + client.getResponseCode());
        return false;
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        if (registered) {
            CommonUtils.log("Tracker device registered with server");
            // onPostExecute runs on the main thread, so module start-up and both uploads are
            // started from there.
            api.initModules();
            Api.startAppMetaDataRegister(context);
            Api.startDeviceMetaDataRegister(context);
        }
    }
}
