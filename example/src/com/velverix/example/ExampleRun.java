/*
 * Runs the SDK end to end in one JVM test. A local CollectorServer stands in for the backend, and
 * the example activity starts the SDK. The test then steps Robolectric's clock and main looper so
 * that each stage happens in order: the service start, the device and app metadata uploads, the
 * first alarm tick, and the session end. Each stage waits in await, which polls the server's
 * request counts while idling the main looper so work posted to the main thread can run. The
 * collector is stopped in finally, whether or not a stage times out.
 */
package com.velverix.example;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import static org.robolectric.Shadows.shadowOf;

import collector.CollectorServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import velverix.activitysdk.Api;
import velverix.context.utility.PreferenceStore;

/**
 * Starts the example app under Robolectric, which acts as Android: it creates the service the app
 * asked for, gives the device an ANDROID_ID and delivers the SDK's alarm when it is due. The SDK
 * talks to the collector replacement on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Port 0 lets the server take any free port; getPort reports the one it actually bound.
        CollectorServer server = new CollectorServer(0, new File("example/profiles.json"), null);
        server.start();
        // Set before the activity below starts the SDK, so the address is already in place when
        // the first request is made.
        System.setProperty("velverix.server", "http://127.0.0.1:" + server.getPort());
        System.out.println("Collector replacement on port " + server.getPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The ANDROID_ID is written before setup, so it is present when the SDK first reads
            // the device ids.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-01");

            Robolectric.buildActivity(MainActivity.class).setup();
            // Robolectric does not start services on its own, so the Intent that startContext
            // asked for is taken from the shadow application and the service is built from it by
            // hand.
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildService(Api.class, service).create().startCommand(0, 1);
            // RegisterDeviceTask starts both metadata uploads only after a successful
            // registration, so seeing both shows that registration worked.
            await(() -> server.count("/updateDeviceMetaData") > 0 && server.count("/updateAppMetaData") > 0);

            AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).peekNextScheduledAlarm();
            // Moves the looper's clock up to the alarm's trigger time, and Math.max keeps the
            // duration at zero when the alarm is already due; for example, a trigger at 900000 ms
            // with the clock at 1000 ms idles for 899000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, tick.getTriggerAtMs() - SystemClock.elapsedRealtime())));
            shadowOf(alarms).fireAlarm(tick);
            // A count above 1 means a device update arrived after the tick, not just the one sent
            // after registration.
            await(() -> server.count("/o/profile") > 0 && server.count("/updateDeviceMetaData") > 1);

            Api.stopContext(app);
            // Session_End is tracked by AnalyticsHandler.stop, so its arrival shows the stop
            // reached the analytics module.
            await(() -> server.events.toString().contains("Session_End"));

            System.out.println("---- collector log ----");
            for (String line : server.log) {
                System.out.println(line);
            }
            System.out.println("---- SDK ----");
            System.out.println("stored user id: " + PreferenceStore.getString("deviceServerUserId", app));
            System.out.println("profile attribution stored: " + PreferenceStore.getString("profileAttributionInfo", app));
        } finally {
            // Runs even when an await throws, so the port is always released.
            server.stop();
        }
    }

    /**
     * Polls every 50 ms for up to 20 seconds and idles the main looper on each round. It checks
     * the condition once more after the loop, so a condition met right at the deadline still
     * passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the SDK did not reach the collector in time");
        }
    }
}
