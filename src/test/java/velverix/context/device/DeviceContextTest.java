/*
 * Tests campaigns driven by device context. A connectivity broadcast rewrites the current-network
 * row and can show a stored push campaign whose trigger matches it, unless the ruleallowedstate
 * preference is off. Events passed to Api.dispatchEvent reach both voting and the rule manager.
 * Notifications, cache tables and preferences are read back to see what was shown and what is
 * left.
 */
package velverix.context.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import velverix.SdkTestBase;
import velverix.activitysdk.Api;
import velverix.context.cache.LocalDatabase;
import velverix.context.cache.LocalDatabase.TableName;
import velverix.context.utility.PreferenceStore;

public class DeviceContextTest extends SdkTestBase {

    /**
     * Sets the shadow's active network, then broadcasts CONNECTIVITY_ACTION so receivers
     * registered for it read the new type; idle() lets them run.
     */
    private void switchNetwork(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private String network() {
        // The current network is the data of the first row; the test shows this table holds one
        // row, not a history.
        return LocalDatabase.getInstance(app).queryTable(TableName.ENetworkCurrentTbl, 0, "").get(0).getData();
    }

    @Test
    public void networkChangeShowsTheTriggeredPushCampaignOnce() {
        startRegistered();
        // Right after start the shadow's default network is recorded as mobile.
        assertEquals("mobile", network());
        storeCampaign(TableName.EAppPushCmpTbl, "p1", "push", "wifi");
        // Storing a campaign turns isRulesActive on.
        assertTrue(PreferenceStore.getBoolean("isRulesActive", app));

        // Moving to wifi matches trigger wifi. One notification is shown, the campaign row is
        // removed so it cannot show again, and isRulesActive goes off with no campaign left.
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi", network());
        assertEquals(1, notifications().size());
        assertTrue(LocalDatabase.getInstance(app).queryTable(TableName.EAppPushCmpTbl, 0, "").isEmpty());
        assertFalse(PreferenceStore.getBoolean("isRulesActive", app));

        // A second wifi broadcast while already on wifi shows nothing for p2, and the network row
        // is replaced rather than added.
        storeCampaign(TableName.EAppPushCmpTbl, "p2", "push", "wifi");
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, notifications().size());
        assertEquals(1, LocalDatabase.getInstance(app).queryTable(TableName.ENetworkCurrentTbl, 0, "").size());
    }

    @Test
    public void nothingShowsWhileRulesAreNotAllowed() {
        startRegistered();
        // With rules not allowed, the match shows nothing and the campaign stays stored for later.
        PreferenceStore.putBoolean("ruleallowedstate", false, app);
        storeCampaign(TableName.EAppPushCmpTbl, "p1", "push", "wifi");

        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(notifications().isEmpty());
        assertEquals(1, LocalDatabase.getInstance(app).queryTable(TableName.EAppPushCmpTbl, 0, "").size());
    }

    @Test
    public void dispatchedEventsReachVotingAndRules() {
        Api api = startRegistered();
        storeCampaign(TableName.EAppRatingCmpTbl, "r1", "rating", "INTEREST");
        storeCampaign(TableName.EAppSurveyCmpTbl, "s1", "survey", "INTEREST");
        storeCampaign(TableName.EAppPushCmpTbl, "p1", "push", "promo");

        // INTEREST voting shows the rating and the survey campaign, one notification each. The
        // push campaign with trigger promo is not part of the vote.
        api.dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", "INTEREST");
        assertEquals(2, notifications().size());

        // After r1 is marked as voted and the tray is cleared, the next round shows only the
        // survey s1.
        api.dispatchEvent("VOTINGMGR_ALREADY_VOTED", "", "r1");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        api.dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", "INTEREST");
        assertEquals(1, notifications().size());
        assertEquals("Ts1", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // A rule-manager context change with value promo shows the push campaign, added to the
        // notification left from the vote round.
        api.dispatchEvent("rulemgr_context_change_event", "network", "promo");
        assertEquals(2, notifications().size());
    }
}
