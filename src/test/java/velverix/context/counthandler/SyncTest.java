/*
 * Tests the periodic sync. CountHandler and AlarmScheduler set a repeating wake-up alarm aimed at
 * DataSyncReceiver. Each receiver pass may send a heartbeat, seen as an /updateDeviceMetaData
 * call, and a profile download from /o/profile. ProfileSyncHandler spreads a downloaded profile
 * over the cache tables and preferences. The tests steer timing by moving the epochs kept in
 * PreferenceStore back, which places a pass inside or past each wait.
 */
package velverix.context.counthandler;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import velverix.SdkTestBase;
import velverix.context.cache.CachedApiCall;
import velverix.context.cache.LocalDatabase;
import velverix.context.cache.LocalDatabase.TableName;
import velverix.context.utility.PreferenceStore;

public class SyncTest extends SdkTestBase {
    /**
     * One hour in milliseconds, used to age the stored epochs.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * One profile for the test device. pushInterval -5 is stored as -300000 ms, which is -5 times
     * one minute. delaySInterval -30 is stored as -30000 ms, which is -30 times one second. Each
     * wifi hull and each location hull entry becomes its own row.
     */
    private static final String PROFILE = "{\"did\":\"" + DEVICE + "\",\"gender\":\"female\","
            + "\"Interests\":[{\"name\":\"travel\"}],\"wifihulls\":[{\"ssid\":\"Home\"},{\"ssid\":\"Work\"}],"
            + "\"locationhull\":[{\"lat\":52.5}],\"geo\":{\"city\":\"Berlin\"},\"pushInterval\":-5,"
            + "\"delaySInterval\":-30,\"refname\":\"ref-1\",\"lastupdated\":{\"date\":\"2026-12-01T09:30:00.000Z\"}}";

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<CachedApiCall> rows(TableName table) {
        return LocalDatabase.getInstance(app).queryTable(table, 0, "");
    }

    /**
     * Runs one receiver pass the way the alarm would. The 1500 ms sleep gives half a second of
     * margin beyond that timer before idle() drains the queued work.
     */
    private void tick() {
        new DataSyncReceiver().onReceive(app, new Intent());
        try {
            Thread.sleep(1500); // the profile download starts on a one-second timer
        } catch (InterruptedException e) {
        }
        idle();
    }

    @Test
    public void tickIsScheduledEveryFifteenMinutesAndCancelled() {
        long now = SystemClock.elapsedRealtime();
        CountHandler handler = new CountHandler(app);
        handler.start();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // With fresh preferences the first trigger is 10000 ms after now. After that the alarm
        // repeats every 900000 ms, which is 15 minutes.
        assertEquals(now + 10000, alarm.getTriggerAtMs());
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(DataSyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // stop cancels the alarm that start set, leaving none scheduled.
        handler.stop();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void firstTriggerKeepsTheFifteenMinuteWindow() {
        // A tick 4 minutes ago leaves 11 minutes of the 15-minute window. The first trigger is
        // therefore pushed to between 10 and 11 minutes away rather than 10 s; the range allows
        // for time spent between the store and the read.
        PreferenceStore.putLong("appLastTickedTime", System.currentTimeMillis() - 4 * 60 * 1000, app);
        long now = SystemClock.elapsedRealtime();
        new AlarmScheduler(app).scheduleTick();
        long delay = alarms().getNextScheduledAlarm().getTriggerAtMs() - now;
        assertTrue(delay > 10 * 60 * 1000 && delay <= 11 * 60 * 1000);

        // A tick 20 minutes ago is past the window, so the trigger falls back to the 10 s start
        // delay.
        PreferenceStore.putLong("appLastTickedTime", System.currentTimeMillis() - 20 * 60 * 1000, app);
        new AlarmScheduler(app).scheduleTick();
        assertEquals(now + 10000, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void alarmSendsOneHeartbeatAndOneProfileDownloadPerWindow() throws Exception {
        // The collector answers /o/profile from this file. Firing the next scheduled alarm by hand
        // stands in for the real wake-up.
        write(profiles, "[" + PROFILE + "]");
        startRegistered();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The first pass sends both calls. The heartbeat shows up as an hb key merged into the
        // collector's device record.
        waitFor(() -> server.count("/o/profile") == 1 && server.devices.get(DEVICE).has("hb"));
        waitFor(() -> !rows(TableName.EGenderFrequentTbl).isEmpty());
        assertEquals("female", rows(TableName.EGenderFrequentTbl).get(0).getData());
        // The pass records appLastTickedTime, which AlarmScheduler later reads to keep the window.
        assertTrue(PreferenceStore.getLong("appLastTickedTime", app) > 0);

        // A second pass right after the first is inside both waits, so neither the download count
        // nor the metadata count grows.
        int metadataCalls = server.count("/updateDeviceMetaData");
        tick();
        assertEquals(1, server.count("/o/profile"));
        assertEquals(metadataCalls, server.count("/updateDeviceMetaData"));
    }

    @Test
    public void heartbeatWaitsFourHoursAndDownloadThree() {
        new ProfileSyncHandler(app).syncIfDue(); // due before registration: nothing to download yet
        startRegistered();
        long now = System.currentTimeMillis();
        // 3 hours since the heartbeat is under its 4-hour wait, and 2 hours since the download is
        // under its 3-hour wait. The tick therefore sends neither.
        PreferenceStore.putLong("lastHeartBeatEpoch", now - 3 * HOUR, app);
        PreferenceStore.putLong("appLastDataDownloadTime", now - 2 * HOUR, app);
        int metadataCalls = server.count("/updateDeviceMetaData");
        tick();
        assertEquals(metadataCalls, server.count("/updateDeviceMetaData"));
        assertEquals(0, server.count("/o/profile"));

        // At 5 and 4 hours both waits have passed. The heartbeat counts at once after tick, while
        // the download is awaited with waitFor because it runs on its timer.
        PreferenceStore.putLong("lastHeartBeatEpoch", now - 5 * HOUR, app);
        PreferenceStore.putLong("appLastDataDownloadTime", now - 4 * HOUR, app);
        tick();
        assertEquals(metadataCalls + 1, server.count("/updateDeviceMetaData"));
        waitFor(() -> server.count("/o/profile") == 1);
    }

    @Test
    public void profileApplyStoresEverySectionAndStartsInterestVoting() {
        startRegistered();
        storeCampaign(TableName.EAppRatingCmpTbl, "r1", "rating", "INTEREST");
        // A rating campaign waits on INTEREST, so applying a profile with an Interests section
        // starts interest voting, seen as one notification.
        new ProfileSyncHandler(app).applyProfileData("[" + PROFILE + "]", 1.0f);

        assertEquals("female", rows(TableName.EGenderFrequentTbl).get(0).getData());
        assertEquals(2, rows(TableName.EWifiFrequentTbl).size());
        assertEquals("[{\"name\":\"travel\"}]", rows(TableName.EInterestFrequentTbl).get(0).getData());
        assertEquals(1, rows(TableName.ELocationFrequentTbl).size());
        assertEquals("{\"city\":\"Berlin\"}", rows(TableName.EGeoFrequentTbl).get(0).getData());
        // Only a positive last-update time is checked on the profile row, not its exact value.
        assertTrue(rows(TableName.EUserProfileTbl).get(0).getLastUpdate() > 0);
        assertEquals(-300000, PreferenceStore.getLong("pushGlobalDiffTime", app));
        assertEquals(-30000, PreferenceStore.getLong("delaySessionInterval", app));
        // The profile's refname is kept in the profileAttributionInfo preference.
        assertEquals("ref-1", pref("profileAttributionInfo"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void onlyTheFirstProfileOfThisDeviceAppliesAndEmptyInterestsKeepOldRows() {
        ProfileSyncHandler handler = new ProfileSyncHandler(app);
        // Seeds an interest row so the test can show that an empty Interests array leaves it in
        // place.
        handler.saveInterests("[\"old\"]", 1.0f, 0);
        // Of three entries, the other device's is skipped. The upper-case copy of DEVICE matches,
        // so did is compared without case, and it is applied. The third, an exact match, is
        // ignored because only the first match applies.
        handler.applyProfileData("[{\"did\":\"other-device\",\"gender\":\"male\"},"
                + "{\"did\":\"" + DEVICE.toUpperCase() + "\",\"gender\":\"female\",\"Interests\":[]},"
                + "{\"did\":\"" + DEVICE + "\",\"gender\":\"unknown\"}]", 1.0f);

        assertEquals("female", rows(TableName.EGenderFrequentTbl).get(0).getData());
        assertEquals("[\"old\"]", rows(TableName.EInterestFrequentTbl).get(0).getData());

        // A list with no entry for this device changes nothing already stored.
        handler.applyProfileData("[{\"did\":\"other-device\",\"gender\":\"male\"}]", 1.0f);
        assertEquals("female", rows(TableName.EGenderFrequentTbl).get(0).getData());
    }
}
