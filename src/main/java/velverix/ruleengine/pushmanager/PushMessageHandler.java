/*
 * Routes one push message string; null or empty messages are ignored. Campaign and rule markers
 * schedule a profile download and run a CampaignPullTask. The module marker forces a library
 * version check. Anything else is parsed as JSON and shown as a notification when its pushtype is
 * direct.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

import velverix.context.counthandler.ProfileSyncHandler;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PushDisplayHandler;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.campaign.CampaignPullTask;

public class PushMessageHandler {
	public void handlePushMessage(String msg,Context context){
		if (msg!=null && !msg.isEmpty()){
			CommonUtils.log("GCM handleIntent msg : " + msg);

			String checkCampaignUpdate = "#CAMPAIGNUPDATE";
			String checkAtRiskRule="#ATRISK#";
			String checkFunnelRule="#FUNNEL#";
			String checkUpdate = "#getallrules#update#";
			String checkDelete = "#getallrules#delete#";
			String checkModuleUpdate = "#MODULEUPDATE";

			String ruleId = "";
			String action = "";
			boolean gatherRule = false;
			boolean updateModule = false;

			// The two update markers must match the whole message, ignoring case. The rule markers
			// are case-sensitive prefixes whose remainder is the rule id; for example,
			// #getallrules#delete#42 gives rule id 42 and action deleted.
			if (msg.equalsIgnoreCase(checkCampaignUpdate))
            {
                gatherRule = true;
            }
			else if (msg.startsWith(checkUpdate)) {
				ruleId = msg.substring(checkUpdate.length());
				action = "updated";
				gatherRule = true;
			} else if (msg.startsWith(checkDelete)) {
				ruleId = msg.substring(checkDelete.length());
				action = "deleted";
				gatherRule = true;
			}
			else if(msg.startsWith(checkAtRiskRule)){
				ruleId = msg.substring(checkAtRiskRule.length());
				action = "atrisk";
				gatherRule = true;
			}
			else if(msg.startsWith(checkFunnelRule)){
				ruleId = msg.substring(checkFunnelRule.length());
				action = "funnel";
				gatherRule = true;
			}
			else if (msg.equalsIgnoreCase(checkModuleUpdate)) {
				updateModule = true;
			}

			CommonUtils.log("GCM handleIntent gather Rule : " + gatherRule);
			// The pull task gets the rule id, the action and Forced false as intent extras; a
			// plain campaign update passes an empty id and action.
			if (gatherRule) {
			   new ProfileSyncHandler(context).scheduleDownload();

				Intent updateIntent = new Intent();
				updateIntent.putExtra("RuleId", ruleId);
				updateIntent.putExtra("RuleAction", action);
				updateIntent.putExtra("Forced", "false");

				CampaignPullTask task=new CampaignPullTask(updateIntent,context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					task.execute();
				}
			}
			else if(updateModule){

				ConnectorManager.getInstance(context).forceLibVersionCheck();
			}
			else {
				try {
					// A message that is not JSON, or lacks pushtype or content, throws and is
					// ignored.
					JSONObject pushJson = new JSONObject(msg);
					String type = pushJson.getString("pushtype");
					if (type.equalsIgnoreCase("direct")) {
						new PushDisplayHandler().showNotification(context, "", pushJson.getJSONObject("content").toString(), "", 0);
					}
				} catch (Exception ex) {

				}
			}
		}
	}
}
