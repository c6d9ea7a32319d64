package com.dravatix.library.messagemanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravatix.library.DEFINE;

/**
 * Asks the push service (C2DM, run by the Google services package) to register or unregister this
 * app. The service answers with a broadcast that carries the registration id.
 */
public class PushServiceRegister {
	private static PushServiceRegister _instance;

	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	public static synchronized PushServiceRegister me() {
		if (_instance == null)
			_instance = new PushServiceRegister();
		return _instance;
	}

	public void registerPushService(Context context) {
		Intent intent = makeIntent(context, ACTION_REGISTER);
		intent.putExtra("sender", DEFINE.DEF_PUSH_SENDER_ID);
		start(context, intent);
	}

	public void unregisterPushService(Context context) {
		start(context, makeIntent(context, ACTION_UNREGISTER));
	}

	/**
	 * The "app" extra is a PendingIntent, by which the push service learns which app is asking.
	 */
	private Intent makeIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return intent;
	}

	private void start(Context context, Intent intent) {
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// A device without the push service refuses the intent; push stays off there.
			if (DEFINE.DEBUG)
				Log.d(DEFINE.DEF_TAG, "PushServiceRegister:" + intent.getAction() + " " + e);
		}
	}
}
