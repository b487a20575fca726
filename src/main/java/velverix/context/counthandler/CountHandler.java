/*
 * start and stop each build a fresh AlarmScheduler and then schedule or cancel the repeating tick.
 * They log only when debug is set.
 */
package velverix.context.counthandler;

import android.content.Context;

import velverix.context.utility.CommonUtils;

/**
 * The periodic sync module: while started, AlarmScheduler's 15-minute tick reaches
 * DataSyncReceiver.
 */
public class CountHandler {
	private Context context = null;
	private boolean debug = false;

	public CountHandler(Context context) {
		this.context = context;
	}

	public void setDebug(boolean flag) {
		debug = flag;
	}

	public void start() {
		new AlarmScheduler(context).scheduleTick();
		if (debug) {
			CommonUtils.log("Sync tick scheduled");
		}
	}

	public void stop() {
		new AlarmScheduler(context).cancelTick();
		if (debug) {
			CommonUtils.log("Sync tick cancelled");
		}
	}
}
