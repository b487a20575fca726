/*
 * Forces a GCM re-registration when the token refreshes, from the platform callback using the
 * application context or from a caller supplying its own context. Any exception is swallowed.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

import velverix.context.utility.CommonUtils;

/**
 * Listens for refreshes of the GCM instance ID token and renews the
 * registration.
 */

public class SdkGcmIDListenerService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		CommonUtils.log("Nimbo - token referesh Listener service");
		try {
			Context context = getApplicationContext();
			GcmRegistrar.getInstance(context).refreshRegistration(true);
		} catch (Exception e) {

		}
	}

	public void onTokenRefresh(Context context) {
		CommonUtils.log("Nimbo - onToken referesh Listener service");
		try {
			GcmRegistrar.getInstance(context).refreshRegistration(true);
		} catch (Exception e) {

		}
	}

}
