/*
 * showTriggered scans a campaign table, parses each row's JSON and passes every campaign whose
 * trigger matches, ignoring case, to showNotification, using the row id as the notification id.
 * showNotification builds a notification whose tap, dismiss and button actions are broadcasts to
 * PushClickReceiver built by tapIntent. These broadcasts carry the rule id, the impact target, the
 * URL data and the pressed button. Errors are swallowed per campaign, so one bad row does not stop
 * the rest.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.ruleengine.pushmanager.PushClickReceiver;

/**
 * Shows campaigns as notifications. Tapping one, or one of its buttons, and dismissing it reach
 * PushClickHandler through PushClickReceiver.
 */
public class PushDisplayHandler {

    /**
     * content is the campaign's JSON: title, message and optionally url, urltype ("lp" or "dl"),
     * rfor and buttons ([{"id":2001,"text":"Yes"}]). An empty impactFor falls back to content's
     * rfor.
     */
    public void showNotification(Context context, String ruleId, String content, String impactFor, int notificationId) {
        try {
            JSONObject campaign = new JSONObject(content);
            if (impactFor == null || impactFor.length() <= 0) {
                impactFor = campaign.optString("rfor");
            }
            int icon = context.getApplicationInfo().icon;
            // An app without an icon falls back to a system icon, because a notification needs a
            // small icon.
            if (icon == 0) {
                icon = android.R.drawable.ic_dialog_info;
            }
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(campaign.optString("title"))
                    .setContentText(campaign.optString("message"))
                    .setAutoCancel(true)
                    .setContentIntent(tapIntent(context, "ClickHandle", ruleId, campaign, impactFor, notificationId, -1, "", 0))
                    .setDeleteIntent(tapIntent(context, "DeleteHandle", ruleId, campaign, impactFor, notificationId, -1, "", 1));
            JSONArray buttons = campaign.optJSONArray("buttons");
            // A missing "buttons" array gives null, and the loop then adds no actions.
            for (int i = 0; buttons != null && i < buttons.length(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                // Buttons take slots from 2 upward, so button i uses slot i + 2.
                builder.addAction(icon, button.optString("text"), tapIntent(context, "ClickHandle", ruleId, campaign,
                        impactFor, notificationId, button.optInt("id"), button.optString("text"), i + 2));
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifying again with an id already in use replaces that notification.
            manager.notify(notificationId, builder.build());
            CommonUtils.log("Notification shown : " + ruleId);
        } catch (Exception e) {
        }
    }

    /**
     * Shows each campaign stored in the table whose trigger equals the given value, and returns
     * their rows.
     */
    public List<CachedApiCall> showTriggered(Context context, LocalDatabase.TableName table, String trigger) {
        List<CachedApiCall> shown = new ArrayList<CachedApiCall>();
        for (CachedApiCall row : LocalDatabase.getInstance(context).queryTable(table, 0, "")) {
            try {
                JSONObject campaign = new JSONObject(row.getData());
                if (campaign.optString("trigger").equalsIgnoreCase(trigger)) {
                    showNotification(context, campaign.optString("campid"),
                            campaign.getJSONObject("content").toString(), "", (int) row.getId());
                    // The row is added even when showNotification swallowed an error, because that
                    // method does not report failure.
                    shown.add(row);
                }
            } catch (Exception e) {
            }
        }
        return shown;
    }

    // Each intent of a notification gets its own request code, so they do not replace each other.
    private PendingIntent tapIntent(Context context, String handleFor, String ruleId, JSONObject campaign,
                                    String impactFor, int notificationId, int buttonId, String buttonText, int slot) {
        Intent intent = new Intent(context, PushClickReceiver.class);
        intent.putExtra("For", handleFor);
        intent.putExtra("RuleId", ruleId);
        intent.putExtra("RFor", impactFor);
        intent.putExtra("ExtUrl", campaign.optString("url"));
        intent.putExtra("ExtTy", campaign.optString("urltype"));
        intent.putExtra("NotifId", notificationId);
        intent.putExtra("ButtonId", buttonId);
        intent.putExtra("ButtonTxt", buttonText);
        // The request code is notificationId * 8 + slot. For example, notification 5 gives 40 for
        // the tap, 41 for the dismissal and 42 for the first button. Codes stay distinct across
        // notifications only for slots 0 to 7, which allows up to six buttons. FLAG_UPDATE_CURRENT
        // puts the new extras into a pending intent that already has the same code.
        return PendingIntent.getBroadcast(context, notificationId * 8 + slot, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
