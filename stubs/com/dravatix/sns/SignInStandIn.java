// Stand-in for what the Facebook and Twitter sign-in libraries share: a session kept on the device.
// Signing in succeeds at once without any network, and a post is only kept (the last one), not sent.
package com.dravatix.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class SignInStandIn {

	/** Told when the sign-in ends; callers may pass null. */
	public interface LoginListener {
		void onLogin(boolean success);
	}

	private final SharedPreferences session;

	SignInStandIn(Context context, String network) {
		session = context.getApplicationContext().getSharedPreferences("sns_" + network, Context.MODE_PRIVATE);
	}

	public boolean isLogged() {
		return session.getBoolean("logged", false);
	}

	public void login(Activity activity, LoginListener listener) {
		session.edit().putBoolean("logged", true).commit();
		if (listener != null)
			listener.onLogin(true);
	}

	/** Keeps the message as posted; false when not signed in. */
	public boolean post(String message) {
		if (!isLogged())
			return false;
		session.edit().putString("posted", message).commit();
		return true;
	}

	/** The last message posted, or null. */
	public String getPosted() {
		return session.getString("posted", null);
	}
}
