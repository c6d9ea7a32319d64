// Stand-in for the SNS library's SnsHandler: only the keys DEFINE copies from the app's strings.
package com.dravatix.sns;

public class SnsHandler {
	public static String FACEBOOK_APP_ID;
	public static String TWITTER_CONSUMER_KEY;
	public static String TWITTER_CONSUMER_SECRET;
	public static String TWITPIC_API_KEY;
}
