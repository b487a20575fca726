/*
 * Builds a bulk campaign response and posts it to the analytics server on a background thread, or
 * stores it in the local database for later delivery. The constructor used decides the payload: a
 * single value that is wrapped once per campaign id, or a prebuilt JSON array that is sent
 * unchanged when the type code is 1001. doInBackground calls sendResponses. That method reads the
 * app credentials from manifest metadata, appends the query parameters, and puts the URL-encoded
 * args JSON in front of them. It then sends the request, or hands it to cacheApiCall when the
 * device is not registered or the reply is not HTTP 200.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AppInfo;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.network.http.HttpClient;
import velverix.net.model.VotingTypes;

public class CampaignResponseTask extends AsyncTask<Void, Void, Void> {
    ArrayList<String> campaignIds=null;
    VotingTypes.Campaign.PushCampaignType campaignType=null;
    /**
     * Answer text sent for type codes 1000 and 2001 to 2003; it stays empty when the array
     * constructor is used.
     */
    String value="";
    JSONArray data=null;
    Context context=null;
    public CampaignResponseTask(Context context,ArrayList<String> campaignIds,VotingTypes.Campaign.PushCampaignType campaignType,
                               String value){
        this.context = context;
        this.campaignIds=campaignIds;
        this.campaignType=campaignType;
        this.value=value;
    }
    /**
     * Meant for code 1001, where data becomes the whole payload; with any other code the
     * per-campaign loop still runs, using an empty value.
     */
    public CampaignResponseTask(Context context,ArrayList<String> campaignIds,VotingTypes.Campaign.PushCampaignType campaignType,
                               JSONArray data){
        this.context = context;
        this.campaignIds=campaignIds;
        this.campaignType=campaignType;
        this.value="";
        this.data=data;
    }
    protected Void sendResponses(Void... params) {
        String appId = "";
        String apiKey = "";
        String appKey = "";
        try {
            // Bundle.getString gives null for a missing key, so the parameter then reads "null". A
            // missing metadata bundle throws NullPointerException, which is caught below and
            // leaves all three credentials empty.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            appId = bundle.getString("com.velverix.analytics.appid");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appKey = bundle.getString("com.velverix.analytics.appkey");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }

        String url = "https://a.analytics.example/i/V1/campaigns/bulkResponse?";


        String requestParams = "";

        // Each parameter starts with an ampersand, so the whole string can follow the args
        // parameter directly.
        requestParams = requestParams + ("&app_key=" + appKey);
        requestParams = requestParams + ("&app_id=" + appId);
        requestParams = requestParams + ("&api_key=" + apiKey);

        // Whole seconds since the epoch; for example, 12345678 ms gives 12345.
        long timestamp = (long) (System.currentTimeMillis() / 1000.0);
        requestParams = requestParams + ("&timestamp=" + timestamp);
        // send context information


        String did = Api.getDeviceId(context);
        String uid = Api.getUserId(context);
        requestParams = requestParams + ("&device_id=" + did);
        requestParams = requestParams + ("&user_id=" + uid);
        requestParams = requestParams + ("&android_id=" + Api.getAndroidId(context));
        requestParams = requestParams + ("&childAppId=" + ContextSdk.getChildId(context));
        requestParams = requestParams + ("&metrics=" + AppInfo.getMetrics(context, true));
        requestParams = requestParams + ("&sdk_version=SDK_v2.1.8");
        requestParams = requestParams + ("&sdk_i_version=218");
        String json = "";

        JSONObject argsObject = new JSONObject();
        try {
            // _tz is the default zone's offset from UTC at this instant, in seconds, with daylight
            // saving included; for example, 19800000 ms gives 19800.
            argsObject.put("_tz",TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);

            // the response data array was handed over as is
            if(campaignType.getCode()==1001) {
                argsObject.put("data",data);
            }
            else {
                // Adds one entry per campaign id, each holding a one-element response array; for
                // example, ids a and b with code 1000 and value yes give two entries, each with
                // value yes, empty extra and qid 1000.
                JSONArray campaigns=new JSONArray();
                for(String campaignId:campaignIds){
                    JSONObject obj=new JSONObject();
                    obj.put("campid", campaignId);

                    JSONArray responses=new JSONArray();
                    JSONObject response= new JSONObject();
                    // The type code serves as qid; codes 1000 and 2001 to 2003 send the caller's
                    // value, and every other code sends the enum's string form.
                    int qid=campaignType.getCode();
                    if(qid==1000)
                        response.put("value", value);
                    else if(qid==2001 ||
                            qid==2002 ||
                            qid==2003) {

                        response.put("value", value);
                    }
                    else
                        response.put("value", campaignType.toString());

                    response.put("extra", "");
                    response.put("qid", qid);
                    responses.put(response);
                    obj.put("response",responses);
                    campaigns.put(obj);
                }
                argsObject.put("data",campaigns);

            }


        } catch (Exception ex) {

        }

        // The encoded args come first and the ampersand-led parameters follow, forming one
        // form-style body; if encoding throws, json stays empty.
        try{ json = "args="+URLEncoder.encode(argsObject.toString(),"UTF-8")+requestParams;}
        catch(Exception ex){}
        // An unregistered device skips the network and queues the request; a registered one queues
        // it only on a non-200 reply.
        if(Api.isDeviceRegistered(context)) {

            HttpClient client = new HttpClient(context);
            client.request(url, json, true);
            if (client.getResponseCode() != 200) {

                cacheApiCall(json);
            }
        }
        else {

            cacheApiCall(json);
        }
        return null;
    }


    // keeps the request in the local database to be sent later
    private void cacheApiCall(String json)
    {
        LocalDatabase db = LocalDatabase.getInstance(context);
        CachedApiCall apicall = new CachedApiCall();
        // Seconds, the same unit as the request timestamp; the complete encoded body is kept as
        // the data.
        apicall.setTimestamp(System.currentTimeMillis() / 1000);
        apicall.setName(LocalDatabase.TableName.ECachedApiCallsTbl.toString());
        apicall.setUrlType(VotingTypes.Request.ApiUrlType.GET_UrlType.getValue());
        apicall.setApiType(VotingTypes.Report.CampaignApiType.CMP_REPORTAPI.getValue());
        apicall.setData(json);
        db.insert(apicall);
    }


    @Override
    protected Void doInBackground(Void... params) {
        return sendResponses(params);
    }
}
