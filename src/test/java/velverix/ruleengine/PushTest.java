/*
 * Tests the push side of the SDK. It covers campaign responses sent by CampaignResponseTask, and
 * GCM registration in GcmRegistrar with its token, topics and app-version record. It also covers
 * messages handled by SdkGcmListenerService and taps on shown notifications routed through
 * PushClickHandler. Outcomes are read from the collector's request log and stored data, cache
 * tables, preferences, notifications, and the activities and broadcasts Robolectric records.
 */
package velverix.ruleengine;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestBase;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.cache.LocalDatabase.TableName;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.PushDisplayHandler;
import velverix.net.model.VotingTypes.Campaign.PushCampaignType;
import velverix.ruleengine.campaign.CampaignResponseTask;
import velverix.ruleengine.pushmanager.GcmRegistrar;
import velverix.ruleengine.pushmanager.PushClickHandler;
import velverix.ruleengine.pushmanager.SdkGcmIDListenerService;
import velverix.ruleengine.pushmanager.SdkGcmListenerService;

public class PushTest extends SdkTestBase {
    /**
     * The intent action GCM uses to deliver an incoming message.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Installs a package under the Play services name so registration can go ahead. Without it,
     * refreshRegistration ends in the InstallRequired error checked in
     * missingPlayServicesBroadcastsTheErrorOnce.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /**
     * Answers campaign c1 through its first button. The response sent for that button carries qid
     * 2001.
     */
    private void respond(String value) {
        new CampaignResponseTask(app, new ArrayList<>(Collections.singletonList("c1")), PushCampaignType.CmpPushTypeBtn1, value)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<CachedApiCall> rows(TableName table) {
        return LocalDatabase.getInstance(app).queryTable(table, 0, "");
    }

    /**
     * The token InstanceID gives for sender-1, expected as the stored registration id.
     */
    private String token() throws Exception {
        return InstanceID.getInstance(app).getToken("sender-1", "GCM", null);
    }

    /** Sets the active network (null is offline) and returns the one it replaces. */
    private NetworkInfo network(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo previous = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return previous;
    }

    @Test
    public void campaignResponseIsSentWhenRegisteredOtherwiseCached() throws Exception {
        // Before registration the response is not sent. It is cached in ECachedApiCallsTbl as a
        // form body starting with args= and url type 1.
        respond("Early");
        assertEquals(1, rows(TableName.ECachedApiCallsTbl).size());
        assertTrue(rows(TableName.ECachedApiCallsTbl).get(0).getData().startsWith("args="));
        assertEquals(1, rows(TableName.ECachedApiCallsTbl).get(0).getUrlType());

        // Once registered, the response reaches /campaigns/bulkResponse. Its args JSON holds
        // data[0] with the campid and a response list of value and qid.
        startRegistered();
        respond("Yes");
        JSONObject response = new JSONObject(server.responses.get(0).get("args")).getJSONArray("data").getJSONObject(0);
        assertEquals("c1", response.getString("campid"));
        assertEquals("Yes", response.getJSONArray("response").getJSONObject(0).getString("value"));
        assertEquals(2001, response.getJSONArray("response").getJSONObject(0).getInt("qid"));

        // With the collector stopped the send fails, and the response is cached as a second row.
        server.stop();
        respond("Offline");
        assertEquals(2, rows(TableName.ECachedApiCallsTbl).size());
    }

    @Test
    public void pushRegistrationStoresTokenAndSubscribesOnceEnabled() throws Exception {
        installPlayServices();
        startRegistered();
        GcmRegistrar registrar = GcmRegistrar.getInstance(app);
        // Until registration is enabled, a refresh stores no id.
        registrar.refreshRegistration(false);
        idle();
        assertEquals("", pref("lastGCMRegisterId"));

        // Enabled and with _push on, an offline refresh still stores nothing and sends no metadata
        // call.
        registrar.setRegistrationEnabled(true);
        ContextSdk.setCustomVariable("_push", "on", app);
        int deviceCalls = server.count("/updateDeviceMetaData");
        NetworkInfo online = network(null);
        registrar.refreshRegistration(false);
        idle();
        assertEquals("", pref("lastGCMRegisterId"));
        assertEquals(deviceCalls, server.count("/updateDeviceMetaData"));

        // Back online, the refresh stores the token and the app's versionCode. It subscribes to
        // /topics/app-id-1 and /topics/app-id-1/<versionCode> and reports the token in one
        // /updateDeviceMetaData call.
        network(online);
        registrar.refreshRegistration(false);
        idle();
        assertEquals(token(), pref("lastGCMRegisterId"));
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertEquals(version, PreferenceStore.getInt("lastGCMAppVersion", app));
        assertTrue(GcmPubSub.getInstance(app).topics.contains("/topics/app-id-1"));
        assertTrue(GcmPubSub.getInstance(app).topics.contains("/topics/app-id-1/" + version));
        assertEquals(deviceCalls + 1, server.count("/updateDeviceMetaData"));
    }

    @Test
    public void missingPlayServicesBroadcastsTheErrorOnce() {
        // No Play services package is installed, so of two refreshes, the second passing true,
        // only one ErrorEvent with InstallRequired is broadcast and no id is stored.
        GcmRegistrar registrar = GcmRegistrar.getInstance(app);
        registrar.refreshRegistration(false);
        registrar.refreshRegistration(true);

        int errors = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.velverix.ErrorEvent".equals(sent.getAction())) {
                errors++;
                assertEquals("InstallRequired", sent.getStringExtra("EventVal"));
            }
        }
        assertEquals(1, errors);
        assertEquals("", pref("lastGCMRegisterId"));
    }

    @Test
    public void idOfAnotherAppVersionIsReplacedAndTokenRefreshForcesRegistration() throws Exception {
        installPlayServices();
        // A stored id from version 99 does not match the installed versionCode, so the refresh
        // replaces old-token with a new token.
        PreferenceStore.putString("gcmsenderid", "sender-1", app);
        PreferenceStore.putString("lastGCMRegisterId", "old-token", app);
        PreferenceStore.putInt("lastGCMAppVersion", 99, app);
        GcmRegistrar.getInstance(app).refreshRegistration(false);
        idle();
        assertEquals(token(), pref("lastGCMRegisterId"));

        // With the id kept, a later refresh still subscribes both topics again after they are
        // cleared.
        GcmPubSub.getInstance(app).topics.clear();
        GcmRegistrar.getInstance(app).refreshRegistration(false);
        idle();
        assertEquals(token(), pref("lastGCMRegisterId"));
        assertEquals(2, GcmPubSub.getInstance(app).topics.size());

        // An offline refresh leaves the stored token as it was.
        NetworkInfo online = network(null);
        GcmRegistrar.getInstance(app).refreshRegistration(false);
        idle();
        network(online);
        assertEquals(token(), pref("lastGCMRegisterId"));

        // Starting the id listener service registers again even though an id is stored, replacing
        // revoked-token.
        PreferenceStore.putString("lastGCMRegisterId", "revoked-token", app);
        Robolectric.buildService(SdkGcmIDListenerService.class).create().startCommand(0, 1);
        idle();
        assertEquals(token(), pref("lastGCMRegisterId"));
    }

    @Test
    public void pushMessagesPullRemoveAndShowCampaigns() throws Exception {
        // Two campaigns sit in the collector's file. The update message names 42, so the
        // collector's pull returns only that one, and rating campaign 43 is never stored.
        write(campaigns, "[{\"campid\":\"42\",\"type\":\"push\",\"trigger\":\"wifi\",\"content\":{\"title\":\"A\"}},"
                + "{\"campid\":\"43\",\"type\":\"rating\",\"trigger\":\"INTEREST\",\"content\":{\"title\":\"B\"}}]");
        startRegistered();
        Intent update = new Intent(RECEIVE).putExtra("from", "sender-1").putExtra("message", "#getallrules#update#42");
        // #getallrules#update#<id> pulls that campaign, sets isRulesActive, and is followed by one
        // profile download.
        Robolectric.buildService(SdkGcmListenerService.class, update).create().startCommand(0, 1);
        waitFor(() -> server.count("/o/profile") == 1);
        assertEquals(1, rows(TableName.EAppPushCmpTbl).size());
        assertTrue(rows(TableName.EAppRatingCmpTbl).isEmpty());
        assertTrue(PreferenceStore.getBoolean("isRulesActive", app));

        // #getallrules#delete#42 removes the row locally, turns isRulesActive off, and sets off a
        // second profile download.
        Bundle delete = new Bundle();
        delete.putString("message", "#getallrules#delete#42");
        new SdkGcmListenerService().onMessageReceived("sender-1", delete, app);
        assertTrue(rows(TableName.EAppPushCmpTbl).isEmpty());
        assertFalse(PreferenceStore.getBoolean("isRulesActive", app));
        waitFor(() -> server.count("/o/profile") == 2);

        // The direct push arrives through onReceive. After the empty-bundle call exactly one
        // notification is shown, titled from content.title.
        new SdkGcmListenerService().onReceive(app, new Intent(RECEIVE).putExtra("message",
                "{\"pushtype\":\"direct\",\"content\":{\"title\":\"Hi\",\"message\":\"There\"}}"));
        new SdkGcmListenerService().onMessageReceived("sender-1", new Bundle(), app);
        assertEquals(1, notifications().size());
        assertEquals("Hi", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void moduleUpdatePushRetriesARefusedRegistration() throws Exception {
        // The first start is made with keys that leave the device unregistered. After the keys are
        // set, a #MODULEUPDATE push retries registration, giving the second /registerDevice call.
        setAppKeys(false);
        startSdk(false);
        assertFalse(Api.isDeviceRegistered(app));

        setAppKeys(true);
        Bundle update = new Bundle();
        update.putString("message", "#MODULEUPDATE");
        new SdkGcmListenerService().onMessageReceived("sender-1", update, app);
        waitFor(() -> Api.isDeviceRegistered(app));
        assertEquals(2, server.count("/registerDevice"));
    }

    @Test
    public void notificationTapButtonAndDismissReachTheServer() throws Exception {
        startRegistered();
        // Shows campaign cmp-9 with one button. The button's id 2002 becomes the qid of its vote
        // and its text becomes the value.
        new PushDisplayHandler().showNotification(app, "cmp-9",
                "{\"title\":\"Sale\",\"message\":\"Now\",\"buttons\":[{\"id\":2002,\"text\":\"Later\"}]}", "", 7);
        Notification shown = notifications().get(0);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));

        // Tapping the body clears the notification and opens velverix.HostActivity.
        shown.contentIntent.send();
        idle();
        assertTrue(notifications().isEmpty());
        assertEquals("velverix.HostActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The button sends the vote Later with qid 2002, and the dismiss reports Campaign_Deleted.
        // The earlier body tap logged Campaign_Clicked with the campaign id.
        shown.actions[0].actionIntent.send();
        idle();
        shown.deleteIntent.send();
        waitFor(() -> server.responses.size() == 1 && server.events.toString().contains("Campaign_Deleted"));
        JSONObject vote = new JSONObject(server.responses.get(0).get("args")).getJSONArray("data").getJSONObject(0);
        assertEquals("Later", vote.getJSONArray("response").getJSONObject(0).getString("value"));
        assertEquals(2002, vote.getJSONArray("response").getJSONObject(0).getInt("qid"));
        assertTrue(server.events.toString().contains("\"key\":\"Campaign_Clicked\",\"sid\""));
        assertTrue(server.events.toString().contains("\"campid\":\"cmp-9\""));
    }

    /**
     * Builds the extras PushClickHandler reads for an external link. For and RFor choose the
     * exturl route, ExtUrl is the target, and ExtTy its kind, which is lp, dl or empty in these
     * tests.
     */
    private Intent tap(String url, String type) {
        return new Intent().putExtra("For", "ClickHandle").putExtra("RFor", "exturl").putExtra("ExtUrl", url)
                .putExtra("ExtTy", type).putExtra("NotifId", -1).putExtra("ButtonId", -1);
    }

    @Test
    public void externalUrlOpensPageOrDeepLinkOrFallsBackToBroadcastOrApp() {
        PushClickHandler handler = new PushClickHandler();
        // lp opens the url, dl starts an ACTION_VIEW for the deep link, and an empty type with an
        // http url is still opened by its data string.
        handler.handleClick(app, tap("https://shop.example/sale", "lp"));
        assertEquals("https://shop.example/sale", shadowOf(app).getNextStartedActivity().getDataString());
        handler.handleClick(app, tap("shop://item/5", "dl"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).peekNextStartedActivity().getAction());
        assertEquals("shop://item/5", shadowOf(app).getNextStartedActivity().getDataString());
        handler.handleClick(app, tap("http://shop.example/plain", ""));
        assertEquals("http://shop.example/plain", shadowOf(app).getNextStartedActivity().getDataString());

        // A quoted value that is not a url opens HostActivity while nothing resolves the
        // CampaignEvent action.
        handler.handleClick(app, tap("\"promo-7\"", ""));
        assertEquals("velverix.HostActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once a receiver in this package resolves com.velverix.CampaignEvent, the same tap is
        // broadcast instead. The value is sent without its quotes in the Exturl extra, and no
        // activity starts.
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = app.getPackageName();
        receiver.activityInfo.name = "velverix.HostReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.velverix.CampaignEvent"), receiver);
        handler.handleClick(app, tap("\"promo-7\"", ""));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.velverix.CampaignEvent", broadcast.getAction());
        assertEquals("promo-7", broadcast.getStringExtra("Exturl"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
