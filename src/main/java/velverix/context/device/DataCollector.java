/*
 * While started, a runtime receiver for connectivity changes calls recordNetwork, which also runs
 * once at start so the table holds a value right away. recordNetwork classifies the active
 * network. If the single stored row already holds that value, it does nothing; otherwise it
 * replaces all rows with one new row and dispatches a "network" context change. stop unregisters
 * the receiver that start created, so it belongs after start.
 */
package velverix.context.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import velverix.activitysdk.Api;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.utility.CommonUtils;

/**
 * Keeps the current network ("wifi", "mobile" or "none") as the one ENetworkCurrentTbl row and
 * raises a context change through Api when it changes.
 */
public class DataCollector {
    private Context context = null;
    private boolean debug = false;
    /**
     * Set by start and cleared by stop.
     */
    private BroadcastReceiver receiver = null;

    public DataCollector(Context context) {
        this.context = context;
    }

    public void setDebug(boolean flag) {
        debug = flag;
    }

    public void start() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recordNetwork();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        recordNetwork();
        if (debug) {
            CommonUtils.log("Context tracker started");
        }
    }

    public void stop() {
        context.unregisterReceiver(receiver);
        receiver = null;
        if (debug) {
            CommonUtils.log("Context tracker stopped");
        }
    }

    private void recordNetwork() {
        String value = "none";
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Any connected type other than Wi-Fi, such as Ethernet, is recorded as "mobile".
                value = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
            }
        } catch (Exception e) {
        }

        LocalDatabase db = LocalDatabase.getInstance(context);
        List<CachedApiCall> rows = db.queryTable(LocalDatabase.TableName.ENetworkCurrentTbl, 0, "");
        // Only exactly one row with the same value counts as unchanged. Zero rows, or several
        // rows, are rewritten, which also brings duplicates back down to one.
        if (rows.size() == 1 && value.equals(rows.get(0).getData())) {
            return;
        }
        for (CachedApiCall row : rows) {
            db.delete(row);
        }
        CachedApiCall row = new CachedApiCall();
        row.setName(LocalDatabase.TableName.ENetworkCurrentTbl.toString());
        // The timestamp is stored in seconds, not milliseconds.
        row.setTimestamp(System.currentTimeMillis() / 1000);
        row.setData(value);
        db.insert(row);
        CommonUtils.log("Network changed : " + value);
        // This line is reached only on a change, so repeated broadcasts with the same network
        // raise no event.
        Api.getInstance().dispatchEvent("rulemgr_context_change_event", "network", value);
    }
}
