/*
 * Runs off the main thread from a push intent. The RuleId and RuleAction extras choose between two
 * paths: deleting one campaign from every campaign table, or fetching campaigns from the server
 * with a GET. Fetched campaigns go to the table that matches their type, replacing any stored copy
 * with the same campid. Both paths end by recomputing the isRulesActive preference from what is
 * stored.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.cache.LocalDatabase.TableName;
import velverix.context.utility.CommonUtils;
import velverix.network.http.HttpClient;

/**
 * Brings the stored campaigns up to date after a push: RuleAction "deleted" removes campaign
 * RuleId, any other action pulls campaigns from the server (only RuleId's when one is given) and
 * stores each in the table of its type.
 */
public class CampaignPullTask extends AsyncTask<Void, Void, Void> {
    /**
     * Parallel to TABLES: a campaign whose type is TYPES[i] is stored in TABLES[i], so "rating" at
     * index 2 lands in EAppRatingCmpTbl. Both arrays must keep the same order and length.
     */
    static final String[] TYPES = {"push", "inapp", "rating", "survey", "atrisk", "funnel"};
    static final TableName[] TABLES = {TableName.EAppPushCmpTbl, TableName.EAppInAppCmpTbl,
            TableName.EAppRatingCmpTbl, TableName.EAppSurveyCmpTbl, TableName.EAppAtRiskCmpTbl,
            TableName.EAppFunnelCmpTbl};

    private Intent intent = null;
    private Context context = null;

    public CampaignPullTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    /**
     * Removes the rows of the campaign from every campaign table.
     */
    public static void removeCampaign(Context context, String campaignId) {
        LocalDatabase db = LocalDatabase.getInstance(context);
        for (TableName table : TABLES) {
            // Rows whose data is not JSON are skipped by the empty catch. A null campaignId
            // matches no row, since optString gives "" for a missing campid and "".equals(null) is
            // false.
            for (CachedApiCall row : db.queryTable(table, 0, "")) {
                try {
                    if (new JSONObject(row.getData()).optString("campid").equals(campaignId)) {
                        db.delete(row);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        String ruleId = intent.getStringExtra("RuleId");
        String action = intent.getStringExtra("RuleAction");
        // The comparison ignores case, and a missing action is not "deleted", so it leads to a
        // pull.
        if ("deleted".equalsIgnoreCase(action)) {
            removeCampaign(context, ruleId);
        } else {
            pullCampaigns(ruleId, action);
        }
        RuleManager.updateRulesActive(context);
        return null;
    }

    private void pullCampaigns(String ruleId, String action) {
        String url = "https://a.analytics.example/i/V1/campaigns/pull?";
        JSONObject args = new JSONObject();
        try {
            // A missing extra gives a null value, which org.json's put treats as removing the key,
            // so that key is left out of args.
            args.put("rule_id", ruleId);
            args.put("action", action);
            args.put("forced", intent.getStringExtra("Forced"));
        } catch (Exception e) {
        }
        String data = "args=" + CommonUtils.encode(args.toString()) + ContextSdk.getIdParams(context);

        HttpClient client = new HttpClient(context);
        String result = client.request(url, data, true);
        // A failed call returns "" and leaves the code at -1 or the server's error code, so
        // nothing is parsed or stored.
        if (client.getResponseCode() != 200) {
            return;
        }
        try {
            // A malformed body or a missing key throws into the empty catch; rows inserted before
            // the throw stay stored.
            JSONObject response = new JSONObject(result);
            if (!response.getString("result").equalsIgnoreCase("Success")) {
                return;
            }
            JSONArray campaigns = response.getJSONArray("campaigns");
            LocalDatabase db = LocalDatabase.getInstance(context);
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                // Gives -1 for an unknown or absent type, since optString then returns "", and
                // such campaigns are skipped.
                int type = Arrays.asList(TYPES).indexOf(campaign.optString("type"));
                if (type < 0) {
                    continue;
                }
                // Removing first keeps one copy per campid. A repeated pull replaces the row, and
                // a campaign whose type changed leaves its old table.
                removeCampaign(context, campaign.optString("campid"));
                CachedApiCall row = new CachedApiCall();
                row.setName(TABLES[type].toString());
                row.setTimestamp(System.currentTimeMillis() / 1000);
                row.setData(campaign.toString());
                db.insert(row);
            }
            // The count covers every campaign received, skipped ones included.
            CommonUtils.log("Campaigns pulled : " + campaigns.length());
        } catch (Exception e) {
        }
    }
}
