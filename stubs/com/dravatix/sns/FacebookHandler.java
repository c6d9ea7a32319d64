// Stand-in for the Facebook sign-in and posting library (see SignInStandIn): signs in at once, keeps the post.
package com.dravatix.sns;

import android.content.Context;

public class FacebookHandler extends SignInStandIn {

	public static FacebookHandler getInstance(Context context) {
		return new FacebookHandler(context);
	}

	private FacebookHandler(Context context) {
		super(context, "facebook");
	}
}
