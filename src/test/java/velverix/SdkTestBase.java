/*
 * Base for the Robolectric tests. Before each test it clears the SDK's static singletons and
 * flags, starts a local collector backed by two temporary JSON files, and points HttpClient at it
 * through the "velverix.server" property. After each test it stops the collector and deletes the
 * files. Helpers start the SDK service, pump the main looper until a condition holds, plant stored
 * campaigns, and read notifications and preferences, so subclasses can check both the SDK's state
 * and what reached the collector.
 */
package velverix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import collector.CollectorServer;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GcmPubSub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.utility.PreferenceStore;
import velverix.ruleengine.campaign.RuleManager;

/**
 * Runs each test as the app that embeds the SDK: its manifest keys, a launcher activity, an
 * ANDROID_ID, and a fresh collector replacement that "velverix.server" points the SDK at. The
 * SDK keeps its state in statics, which are cleared between tests as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Set as the device's ANDROID_ID, and so the key under which the collector's devices map holds
     * this device's record.
     */
    protected static final String DEVICE = "android-test-1";
    protected Application app;
    protected CollectorServer server;
    protected File profiles;
    protected File campaigns;

    @Before
    public void startCollector() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared first so that no singleton or flag from an earlier test in the same JVM carries
        // over.
        clearStatics();
        profiles = File.createTempFile("profiles", ".json");
        campaigns = File.createTempFile("campaigns", ".json");
        // Both files start as empty JSON arrays, so the collector begins with no profiles and no
        // campaigns.
        write(profiles, "[]");
        write(campaigns, "[]");
        server = new CollectorServer(0, profiles, campaigns);
        server.start();
        // HttpClient reads this property on every request and swaps in its scheme and host, so all
        // SDK traffic reaches the collector. The port is the one the started server reports.
        System.setProperty("velverix.server", "http://127.0.0.1:" + server.getPort());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        setAppKeys(true);
        // Registers an activity with a MAIN/LAUNCHER filter, so a package manager query for the
        // app's launcher activity finds one.
        ComponentName launcher = new ComponentName(app, "velverix.HostActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // AsyncTasks run at once on the calling thread; their onPostExecute waits for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The "velverix.server" property stays set here, but the next test's setup overwrites it with
     * its own port.
     */
    @After
    public void stopCollector() {
        server.stop();
        profiles.delete();
        campaigns.delete();
    }

    protected static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's manifest keys, as an app that embeds the SDK sets them; false removes them. */
    protected void setAppKeys(boolean present) throws Exception {
        // Changes the ApplicationInfo that the shadow package manager hands out, so later reads of
        // the app's meta-data see the new bundle. With false the bundle is empty rather than null.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle keys = new Bundle();
        if (present) {
            keys.putString("com.velverix.analytics.appkey", "app-key-1");
            keys.putString("com.velverix.analytics.apikey", "api-key-1");
            keys.putString("com.velverix.analytics.appid", "app-id-1");
        }
        info.metaData = keys;
    }

    /**
     * Tracking and the rule engine are always allowed. "sender-1" is the sender id that ApiTest
     * reads back through getSdkConfigInfo.
     */
    protected static SdkConfig config(boolean debug) {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        config.setDebuggingStateAllowed(debug);
        config.setGcmSenderId("sender-1");
        return config;
    }

    /** Starts the SDK as an app does, then creates the service Android was asked for. */
    protected Api startSdk(boolean debug) {
        Api.startContext(app, config(debug));
        // startContext only records the start request, and Robolectric creates no service. So the
        // recorded intent is used to build one and deliver start id 1, then the main looper runs
        // what was posted.
        Intent started = shadowOf(app).getNextStartedService();
        Api api = Robolectric.buildService(Api.class, started).create().startCommand(0, 1).get();
        idle();
        return api;
    }

    /** Starts the SDK and waits for its registration and first uploads. */
    protected Api startRegistered() {
        Api api = startSdk(false);
        // Besides registration, the loop waits for the analytics handler and for the collector's
        // record of DEVICE to carry "_tz", so assertions that follow start after that upload has
        // landed.
        waitFor(() -> Api.isDeviceRegistered(app) && api.getAnalyticsHandler() != null
                && server.devices.containsKey(DEVICE) && server.devices.get(DEVICE).has("_tz"));
        return api;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check so that callbacks posted by background work
            // run. The condition is therefore checked at least once, even after the deadline.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past ten seconds this assertion fails the test; otherwise a 20 ms sleep gives
            // background work time.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait without failing.
                return;
            }
        }
    }

    /** A stored campaign as CampaignPullTask stores it, with one "Yes" button. */
    protected long storeCampaign(LocalDatabase.TableName table, String id, String type, String trigger) {
        CachedApiCall row = new CachedApiCall();
        row.setName(table.toString());
        // Built by concatenation, so id, type and trigger must hold no quotes or backslashes.
        // Button id 2001 is the CmpPushTypeBtn1 code.
        row.setData("{\"campid\":\"" + id + "\",\"type\":\"" + type + "\",\"trigger\":\"" + trigger
                + "\",\"content\":{\"title\":\"T" + id + "\",\"message\":\"M\",\"buttons\":[{\"id\":2001,\"text\":\"Yes\"}]}}");
        long rowId = LocalDatabase.getInstance(app).insert(row);
        // Recomputed as CampaignPullTask does after storing, so isRulesActive reflects the new
        // row.
        RuleManager.updateRulesActive(app);
        return rowId;
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    protected String pref(String key) {
        return PreferenceStore.getString(key, app);
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        // Reflection reaches private static fields, hence the null target. A renamed class or
        // field fails setup with an exception at run time rather than at compile time.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void clearStatics() throws Exception {
        setStatic("velverix.activitysdk.Api", "appContext", null);
        setStatic("velverix.activitysdk.Api", "instance", null);
        // These three fields are set directly; the others go through setStatic.
        Api.deviceIdVal = "";
        Api.androidIdVal = "";
        Api.userIdVal = "";
        setStatic("velverix.context.cache.LocalDatabase", "instance", null);
        setStatic("velverix.analytics.handler.AnalyticsStore", "instance", null);
        setStatic("velverix.analytics.handler.AnalyticsStore", "userId", "");
        setStatic("velverix.analytics.handler.AnalyticsSender", "sendingInProgress", false);
        setStatic("velverix.context.counthandler.ProfileSyncHandler", "downloading", false);
        setStatic("velverix.ruleengine.pushmanager.GcmRegistrar", "instance", null);
        setStatic("velverix.ruleengine.pushmanager.GcmRegistrar", "errorBroadcastSent", false);
        setStatic("velverix.jni.connector.ConnectorManager", "instance", null);
        setStatic("velverix.context.utility.CommonUtils", "debug", false);
        // Clears the topics recorded on GcmPubSub and any advertising id provider, so no test sees
        // one left by another.
        GcmPubSub.getInstance(null).topics.clear();
        AdvertisingIdClient.provider = null;
    }
}
