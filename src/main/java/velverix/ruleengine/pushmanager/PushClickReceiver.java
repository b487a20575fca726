package velverix.ruleengine.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the taps and dismissals of the notifications that PushDisplayHandler posts.
 */
public class PushClickReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A new handler is made for each broadcast, so no state is kept between taps.
		new PushClickHandler().handleClick(context, intent);
	}
}
