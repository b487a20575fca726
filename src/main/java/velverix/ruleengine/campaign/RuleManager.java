package velverix.ruleengine.campaign;

import android.content.Context;

import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.utility.CommonUtils;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.PushDisplayHandler;

/**
 * Shows the stored push campaigns that a context change triggers, and keeps "isRulesActive" true
 * while campaigns are stored, so the service stays up for them.
 */
public class RuleManager {
    private Context context = null;
    private boolean debug = false;

    public RuleManager(Context context) {
        this.context = context;
    }

    public void setDebug(boolean flag) {
        debug = flag;
    }

    public static void updateRulesActive(Context context) {
        // This is true exactly when getAll returns at least one row.
        PreferenceStore.putBoolean("isRulesActive", !LocalDatabase.getInstance(context).getAll().isEmpty(), context);
    }

    public void start() {
        updateRulesActive(context);
        if (debug) {
            CommonUtils.log("Rule manager started");
        }
    }

    public void stop() {
        // The flag is forced off even if rows remain. The next start or updateRulesActive
        // recomputes it from the database.
        PreferenceStore.putBoolean("isRulesActive", false, context);
        if (debug) {
            CommonUtils.log("Rule manager stopped");
        }
    }

    /**
     * While rules are allowed, each push campaign whose trigger equals the value is shown once and
     * removed.
     */
    public void onContextChange(String value) {
        // The check comes before any query, so nothing is shown or removed while rules are not
        // allowed.
        if (!PreferenceStore.getBoolean("ruleallowedstate", context)) {
            return;
        }
        LocalDatabase db = LocalDatabase.getInstance(context);
        // The rows returned by showTriggered are deleted, which is what keeps each campaign to a
        // single showing.
        for (CachedApiCall row : new PushDisplayHandler().showTriggered(context, LocalDatabase.TableName.EAppPushCmpTbl, value)) {
            db.delete(row);
        }
        // This runs after the deletes, so the flag turns false once no stored rows remain.
        updateRulesActive(context);
    }
}
