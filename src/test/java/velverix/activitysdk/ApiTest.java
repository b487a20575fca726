/*
 * Exercises the Api service from outside, through the base class's collector. It covers starting
 * and stopping the SDK, device registration and its refusal, the fallback of device identifiers,
 * metadata uploads that send only changes, and the saved config. It also covers the boot receiver,
 * the restart alarm after task removal, and the debug log file. Each test reads preferences,
 * Robolectric's records of started services and alarms, and the collector's request counts and
 * device records.
 */
package velverix.activitysdk;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import velverix.SdkTestBase;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.utility.PreferenceStore;

public class ApiTest extends SdkTestBase {

    /**
     * Shadow of the AlarmManager, whose list of scheduled alarms the stop and destroy tests count.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startContextSavesConfigAndAsksForTheService() {
        Api.startContext(app, config(false));

        // Only the start request is recorded here; no service object exists yet. Both custom
        // variables are expected to default to "self".
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceStore.getBoolean("isDevRunActive", app));
        assertTrue(PreferenceStore.getBoolean("analyticsallowedstate", app));
        assertEquals("self", ContextSdk.getCustomVariable("_ref", app));
        assertEquals("self", ContextSdk.getCustomVariable("_installer", app));
    }

    @Test
    public void serviceRegistersOnceThenInitialisesModules() {
        Api api = startRegistered();

        // After the first start, the collector holds exactly one device record.
        assertEquals(server.devices.size(), 1);
        assertFalse(pref("deviceServerUserId").isEmpty());
        assertNotNull(api.getRuleManager());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getContextTracker());

        // A second start command, with start id 2, must not register again. The count stays at 1
        // and the singleton keeps the same analytics handler.
        api.onStartCommand(null, 0, 2);
        idle();
        assertEquals(1, server.count("/registerDevice"));
        assertSame(api.getAnalyticsHandler(), Api.getInstance().getAnalyticsHandler());
    }

    @Test
    public void registrationRefusedWithoutAppKeysInitialisesNothing() throws Exception {
        // Without meta-data keys the collector is still asked once but refuses. The device stays
        // unregistered, the analytics handler stays null, and no app metadata is sent.
        setAppKeys(false);
        Api api = startSdk(false);

        assertEquals(1, server.count("/registerDevice"));
        assertFalse(Api.isDeviceRegistered(app));
        assertNull(api.getAnalyticsHandler());
        assertEquals(0, server.count("/updateAppMetaData"));
    }

    @Test
    public void deviceIdentifiersFallBackToAndroidId() {
        startRegistered();

        // No advertising id provider is set. So the device id, the Android id and the stored
        // sdkDeviceId all equal DEVICE, and Play services are reported not working.
        assertEquals(DEVICE, Api.getDeviceId(app));
        assertEquals(DEVICE, Api.getAndroidId(app));
        assertEquals(DEVICE, pref("sdkDeviceId"));
        assertFalse(Api.isPlayServiceWorking);
        assertEquals(pref("deviceServerUserId"), Api.getUserId(app));
        assertFalse(Api.getIsLimitedTracking(app));
        assertTrue(Api.isLimitedTrackingFound);

        // Even with a provider set that reports limited ad tracking, clearing both the cached id
        // and the stored one still yields DEVICE.
        AdvertisingIdClient.provider = new AdvertisingIdClient.Info("00000000-0000-0000-0000-000000000000", true);
        Api.deviceIdVal = "";
        PreferenceStore.putString("sdkDeviceId", "", app);
        assertEquals(DEVICE, Api.getDeviceId(app));
        assertEquals(DEVICE, pref("sdkDeviceId"));
    }

    @Test
    public void metadataSentOnlyAfterRegistrationAndOnlyWhatChanged() throws Exception {
        // With isDevRunActive false and no registration yet, startAppMetaDataRegister sends
        // nothing.
        PreferenceStore.putBoolean("isDevRunActive", false, app);
        Api.startAppMetaDataRegister(app);
        assertEquals(0, server.count("/updateAppMetaData"));

        startRegistered();
        // The collector sees the test app's package name, "com.velverix.sdk".
        assertEquals("com.velverix.sdk", server.devices.get(DEVICE).getString("pkg"));
        // Repeating both uploads with nothing changed adds no request; each count stays at the one
        // made during startup.
        Api.startAppMetaDataRegister(app);
        Api.startDeviceMetaDataRegister(app);
        assertEquals(1, server.count("/updateAppMetaData"));
        assertEquals(1, server.count("/updateDeviceMetaData"));

        // Changing one variable causes a second device upload whose args hold only that key.
        ContextSdk.setCustomVariable("_ref", "newsletter", app);
        Api.startDeviceMetaDataRegister(app);
        assertEquals(2, server.count("/updateDeviceMetaData"));
        assertTrue(server.log.get(server.log.size() - 1).contains("args={\"_ref\":\"newsletter\"}"));
        assertEquals("newsletter", server.devices.get(DEVICE).getString("_ref"));
    }

    @Test
    public void metadataUploadsBeforeTheServiceRunsCarryTheUserId() {
        // These preferences are set by hand so the device looks registered before the service ever
        // ran. The upload must still carry the stored user id in its parameters.
        PreferenceStore.putBoolean("deviceFirstRegister", true, app);
        PreferenceStore.putString("deviceServerUserId", "user-9", app);
        Api.startDeviceMetaDataRegister(app);
        assertTrue(server.log.get(0).contains("user_id=user-9,"));
    }

    @Test
    public void refusedUploadKeepsTheOldSnapshotAndResendsTheChange() throws Exception {
        startRegistered();
        String saved = pref("lastDeviceMetaDataSaved");

        // With the keys removed the collector refuses, and the saved snapshot stays as it was.
        // Once the keys return, the same call finds the difference again and sends it.
        setAppKeys(false);
        ContextSdk.setCustomVariable("_ref", "banner", app);
        Api.startDeviceMetaDataRegister(app);
        assertEquals(saved, pref("lastDeviceMetaDataSaved"));

        setAppKeys(true);
        Api.startDeviceMetaDataRegister(app);
        assertEquals("banner", new JSONObject(pref("lastDeviceMetaDataSaved")).getString("_ref"));
        assertEquals("banner", server.devices.get(DEVICE).getString("_ref"));
    }

    @Test
    public void getSdkConfigInfoReadsBackTheSavedConfig() {
        // config(true) turns debugging on, so all three flags and the sender id read back true or
        // equal.
        Api.startContext(app, config(true));

        SdkConfig config = Api.getSdkConfigInfo(app);
        assertTrue(config.getAnalyticsTrackingStateAllowed());
        assertTrue(config.getRuleEngineEventAllowedState());
        assertTrue(config.getDebuggingStateAllowed());
        assertEquals("sender-1", config.getGcmSenderId());
    }

    @Test
    public void stopContextStopsEveryModule() {
        startRegistered();
        // Startup schedules exactly one alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());

        Api.stopContext(app);
        // Waits for the Session_End upload that stopping produces, then checks that the alarm is
        // cancelled and both run flags are cleared.
        waitFor(() -> server.events.toString().contains("Session_End"));
        assertTrue(Api.isApiServiceStopped);
        assertFalse(PreferenceStore.getBoolean("isDevRunActive", app));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(PreferenceStore.getBoolean("isRulesActive", app));
    }

    @Test
    public void onDestroyStopsModulesOnlyWhenIdle() {
        Api api = startRegistered();

        // While isDevRunActive is true, destroying only marks the service stopped and keeps the
        // alarm. Once it is false, destroying also cancels the alarm.
        api.onDestroy();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(Api.isApiServiceStopped);

        PreferenceStore.putBoolean("isDevRunActive", false, app);
        api.onDestroy();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void bootRestartsOnlyAPreviouslyActiveSdk() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // A boot with no saved state starts nothing.
        new DataSyncReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        // With the SDK marked active and rules allowed, boot starts the service, and the restored
        // config reports the rule engine allowed.
        PreferenceStore.putBoolean("isDevRunActive", true, app);
        PreferenceStore.putBoolean("ruleallowedstate", true, app);
        new DataSyncReceiver().onReceive(app, boot);
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Api.getSdkConfigInfo(app).getRuleEngineEventAllowedState());
    }

    @Test
    public void taskRemovedSetsAOneShotRestartAlarm() {
        // The service is created but never started, so the alarm can only come from onTaskRemoved.
        // It must be an ELAPSED_REALTIME alarm whose PendingIntent starts the Api service.
        Api api = Robolectric.buildService(Api.class).create().get();
        api.onTaskRemoved(new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(Api.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isService());
    }

    @Test
    public void debugLogLandsInTheTrackerFile() throws Exception {
        startSdk(true);

        // With debug on, log lines go to a file under the files directory, named after the
        // package.
        File log = new File(app.getFilesDir(), "tracker_log_fld/trackersdk_com.velverix.sdk.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Tracker load modules"));
        assertTrue(text.contains("Tracker register device"));
    }
}
