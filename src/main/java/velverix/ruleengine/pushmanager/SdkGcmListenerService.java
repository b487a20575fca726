/*
 * Passes the message extra of an incoming GCM payload to a new PushMessageHandler through three
 * entry points: the platform callback with the application context, an overload taking an explicit
 * context, and onReceive for intents with the C2DM RECEIVE action. Each entry point swallows its
 * exceptions.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import velverix.context.utility.CommonUtils;

/**
 * Listens to messages for Google Cloud Messaging
 */

public class SdkGcmListenerService extends GcmListenerService {
	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		try {
			CommonUtils.log("GCM message received : " + from + " , "
					+ message);
			PushMessageHandler handler = new PushMessageHandler();
			handler.handlePushMessage(message, getApplicationContext());
		} catch (Exception e) {

		}
	}

	public void onMessageReceived(String from, Bundle data, Context context) {
		try {
			String message = data.getString("message");
			CommonUtils.log("GCM message received with context: " + from + " , "
					+ message);
			PushMessageHandler handler = new PushMessageHandler();
			handler.handlePushMessage(message, context);
		} catch (Exception e) {
		}
	}
	public void onReceive(Context context,Intent intent){
		try {
			CommonUtils.log("GCM message onReceive : "
					+ intent.getAction()	);
			// Intents with any other action are ignored, and a null action throws and is swallowed
			// by the catch.
			if(intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")){
			Bundle extras = intent.getExtras();
			String from = extras.getString("from");
			String message = extras.getString("message");
			CommonUtils.log("GCM message onReceive : "
					+ from + " , " + message);
			PushMessageHandler handler = new PushMessageHandler();
			handler.handlePushMessage(message, context);
			}
		} catch (Exception e) {
		}
		
	}
}
