package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import velverix.activitysdk.Api;
import velverix.context.utility.PreferenceStore;

/**
 * Receives AlarmScheduler's tick, which sends the heartbeat and the profile download when each is
 * due, and BOOT_COMPLETED, which restarts an SDK that was active before the reboot.
 */
public class DataSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A boot broadcast only restarts the SDK and does not count as a tick.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Api.handlePhoneRestartState(context);
			return;
		}

		// AlarmScheduler reads this to keep the next first trigger inside the 15-minute window.
		PreferenceStore.putLong("appLastTickedTime", System.currentTimeMillis(), context);

		HeartbeatTask heartbeat = new HeartbeatTask(context);
		// Since Honeycomb, plain execute runs tasks one after another, so the thread pool is named
		// to let the heartbeat run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			heartbeat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			heartbeat.execute();
		}

		new ProfileSyncHandler(context).syncIfDue();
	}
}
