// Stand-in for the Twitter sign-in and posting library (see SignInStandIn): signs in at once, keeps the post.
package com.dravatix.sns;

import android.content.Context;

public class TwitterHandler extends SignInStandIn {

	public static TwitterHandler getInstance(Context context) {
		return new TwitterHandler(context);
	}

	private TwitterHandler(Context context) {
		super(context, "twitter");
	}
}
