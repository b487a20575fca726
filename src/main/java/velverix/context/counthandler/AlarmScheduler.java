package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.context.cache.CachedApiCall;
import velverix.context.utility.PreferenceStore;

/**
 * Sets up a repeating wake-up broadcast to DataSyncReceiver every 15 minutes.
 */
public class AlarmScheduler {
	int syncCount = 0;
	int errorCount = 0;
	int lastStatus = -1;
	int lastCode = -1;
	int eventCount = -1;
	String lastMessage = "";
	List<CachedApiCall> pendingRecords = null;
	int pendingCount = -1;
	int sentCount = -1;
	String lastPayload = "";
	long lastRunTime = -1;
	long nextRunTime = -1;
	/**
	 * appContext is static, so each new instance replaces the context used by every instance.
	 */
	private static int maxRecords = 50;
	private static Context appContext = null;

	public AlarmScheduler(Context context) {
		appContext = context;
	}

	public void scheduleTick() {
		String deviceId = Api.getDeviceId(appContext);
		if (deviceId != null && deviceId.length() > 0) {
			long currentTime = System.currentTimeMillis();
			long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
			long scheduleTime = PreferenceStore.getLong("appLastTickedTime", appContext);
			long delay = 0;
			if (scheduleTime <= 0) {
				delay = 10000;
			} else if ((currentTime - scheduleTime) >= interval) {
				delay = 10000;
			} else if ((currentTime - scheduleTime) < interval) {
				// Inside the 15-minute window the first trigger comes after the time remaining.
				// For example, 4 minutes after the last tick the delay is 660000 ms.
				delay = interval - (currentTime - scheduleTime);
			}
			Intent intent = new Intent(appContext, DataSyncReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 100, intent, 0);
			AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP reads the trigger as a time since boot, so the delay is added
			// to the current elapsed time.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, interval, pendingIntent);
		} else {
			// device id not available yet, try again in a second
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					scheduleTick();
				}
			}, 1000);
			return;
		}
	}

	public void cancelTick() {
		Intent intent = new Intent(appContext, DataSyncReceiver.class);
		// The same request code and flags as scheduleTick, so this matches the scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 100, intent, 0);
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
