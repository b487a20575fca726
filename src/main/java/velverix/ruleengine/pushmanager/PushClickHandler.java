/*
 * Acts on a notification click or dismissal delivered as an Intent, whose For extra selects
 * ClickHandle or DeleteHandle. A click tags a clicked event for the rule id, cancels the
 * notification, and reports any button text through CampaignResponseTask. It then opens the
 * launcher activity, does nothing for expand, or opens the ExtUrl link. A dismissal only tags a
 * deleted event. Cancelling and button reporting each sit in their own try block, so a failure
 * there does not stop the steps after them.
 */
package velverix.ruleengine.pushmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import velverix.activitysdk.ContextSdk;
import velverix.net.model.VotingTypes.Campaign.PushCampaignType;
import velverix.ruleengine.campaign.CampaignResponseTask;

public class PushClickHandler {

	public void handleClick(Context context, Intent intent){
		// The intent must carry extras, since getString is called straight on the bundle.
		Bundle extras = intent.getExtras();
		String handleFor=extras.getString("For");
		if(handleFor==null ||handleFor.isEmpty()){
			return;
		}
		String ruleId=extras.getString("RuleId");
		if(handleFor.equalsIgnoreCase("ClickHandle")) {
			if (ruleId != null && ruleId.length()>0)
			{
				ContextSdk.tagEvent(
						PushCampaignType.CmpTypeClicked.getEventName(),ruleId,null);
			}
			String impactFor = extras.getString("RFor");
			String url = intent.getStringExtra("ExtUrl");
			String linkType = extras.getString("ExtTy");
			try {
				// getInt gives 0 for a missing key, and 0 passes this check, so cancel(0) is
				// called.
				int notificationId = extras.getInt("NotifId");
				if (notificationId != -1 || notificationId > 0) {
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(notificationId);
					try {
						// Closes the notification shade after the cancel.
						context.sendBroadcast(new Intent(
								Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					} catch (Exception e) {

					}
				}
			}
			catch(Exception ex){}

			try {
				int buttonId = extras.getInt("ButtonId");
				if (buttonId != -1 || buttonId > 0) {
					// Button ids 2001 to 2003 pick the matching type; any other id keeps Btn1.
					PushCampaignType type=PushCampaignType.CmpPushTypeBtn1;
					switch(buttonId){
						case 2001:
							type=PushCampaignType.CmpPushTypeBtn1;
							break;
						case 2002:
							type=PushCampaignType.CmpPushTypeBtn2;
							break;
							case 2003:
							type=PushCampaignType.CmpPushTypeBtn3;
							break;
						default:
							break;
					}
					String inputText=extras.getString("ButtonTxt");
					// A response is sent only when the button carries text; the single rule id
					// becomes the campaign list and the text becomes the value.
					if (inputText != null && inputText.length()>0)
					{	ArrayList<String> rules=new ArrayList<>();
						rules.add(ruleId);
						CampaignResponseTask task=new CampaignResponseTask(context,rules,type,inputText);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
						{
							task.execute();
						}}
				}
			}
			catch(Exception ex){}

			// With no RFor, the app's own launcher activity is started in a new task.
			if (impactFor == null || impactFor.isEmpty()) {
				Intent newIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(newIntent);
			} else {
				if (impactFor.equalsIgnoreCase("expand")) {
					//Nothing to be done for expand
				} else if (impactFor.equalsIgnoreCase("exturl")) {
					try {
						Intent externalUrlIntent = null;
						// ExtTy lp and dl both build a VIEW intent, and any other non-empty ExtTy
						// leaves the intent null and goes to the broadcast branch. Without ExtTy,
						// http and https links and any other URL containing :// are opened.
						if (linkType != null && linkType.length() > 0) {
							if (linkType.equalsIgnoreCase("lp")) {

								externalUrlIntent= new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								externalUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							} else if (linkType.equalsIgnoreCase("dl")) { //deeplink url
								Uri uri = Uri.parse(url);
								externalUrlIntent=new Intent(Intent.ACTION_VIEW,uri);
								externalUrlIntent.setData(uri);
								externalUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
						} else {
							if (url.startsWith("http://")
									|| url.startsWith("https://")){
								externalUrlIntent= new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								externalUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							else if(url!=null && url.length()>0 && url.contains("://")){
								Uri uri = Uri.parse(url);
								externalUrlIntent=new Intent(Intent.ACTION_VIEW,uri);
								externalUrlIntent.setData(uri);
								externalUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
						}

						if (externalUrlIntent != null) {
							try {
								context.startActivity(externalUrlIntent);
							} catch (Exception ex) {
								ex.printStackTrace();
								try {
									String urlHttpString="http://"+url;
									externalUrlIntent = new Intent(
											Intent.ACTION_VIEW, Uri.parse(urlHttpString));
									externalUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(externalUrlIntent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							// A link that is not opened is offered as a CampaignEvent broadcast;
							// the broadcast is sent only if some receiver is registered, otherwise
							// the launcher activity opens.
							boolean sent = false;
							Intent newIntent = new Intent();
							newIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							newIntent.setAction("com.velverix.CampaignEvent");
							newIntent.putExtra("Clicked", "True");
							// Removes every double-quote character from the URL.
							url= url.replaceAll("\\\"","");
							newIntent.putExtra("Exturl", url);
							try {
								List<ResolveInfo> allReceivers = context
										.getPackageManager()
										.queryBroadcastReceivers(newIntent, 0);
								if (allReceivers != null
										&& allReceivers.size() > 0) {
									sent = true;
								}
							} catch (Exception e) {
							}
							if (sent) {
								context.sendBroadcast(newIntent);
							} else {
								newIntent = context.getPackageManager()
										.getLaunchIntentForPackage(
												context.getPackageName());
								newIntent
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(newIntent);
							}
						}
					} catch (Exception bex) {
						bex.printStackTrace();
					}
				} else {
					// Any other RFor value also opens the launcher activity.
					Intent newIntent = context.getPackageManager()
							.getLaunchIntentForPackage(
									context.getPackageName());
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(newIntent);
				}
			}

		}

		else if(handleFor.equalsIgnoreCase("DeleteHandle")) {
			// A dismissal with a missing or empty rule id does nothing.
			if (ruleId != null && ruleId.length()>0)
			{
				ContextSdk.tagEvent(
						PushCampaignType.CmpTypeDeleted.getEventName(),ruleId,null);
			}
		}
	}
}
