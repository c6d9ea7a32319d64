/*
 * Extends Application so that at process start it loads per-build settings from string resources
 * into public static fields, restores user details and switches from the default
 * SharedPreferences, and on first run prepares the magazine folders. Screens elsewhere read these
 * statics directly. The static setters change one field and, when asked, write that field's whole
 * group back. The viewer helpers check purchase state for paid issues, may ask whether to resume
 * the last page, start the viewer with request code 0, and save the viewer's result on a worker
 * thread. The title-bar helper shows buttons according to a screen mode.
 */
package com.dravatix.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.Security;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.sdk.N2GData;
import com.dravatix.sdk.view.N2GWebView;
import com.dravatix.sns.SnsHandler;
import com.dravatix.viewer.N2GViewerActivity;

public class DEFINE extends Application{
	
	static public String DEF_TAG = "<<N2G>>";
	static public String DEF_OS = "android";
	/**
	 * Filled in initMediaPreferences from the country of the current locale.
	 */
	static public String DEF_REGION_CODE = "";
	static public String DEF_DEVICE_TYPE;
	static public String DEF_MEDIA_ID;
	static public String DEF_APP_VERSION_NAME = "";
	static public String DEF_NEWEST_APP_VERSION_NAME = "";
	/**
	 * External storage root plus a resource path; onCreate uses it only on first run, to delete
	 * that folder before making the new one.
	 */
	static public String DEF_MAGAZINE_LAST_DIRECTORY;
	static public String DEF_MAGAZINE_HTTP_URI;
	static public String DEF_MAGAZINE_MARKET_URI;
	static public String DEF_COVER = "cover/";
	static public String DEF_NOMEDIA_FILENAME = ".nomedia";
	static public String DEF_PACKAGE_NAME;
	static public String DEF_DEVICE_NAME = android.os.Build.MODEL;
	
	static public String uaid = "";
	static public String gender = "";
	static public String age_group = "";
	static public String registration_id = "";
	/**
	 * Not final: when the optional "tovizine" resource reads "true", initMediaPreferences swaps
	 * these three URLs for the final TOVIZINE variants.
	 */
	static public String DEF_REQUEST_URL = "http://api.library.example/Library/RequestListener";
	static public String DEF_TOVIZINE_REQUEST_URL = "http://api.magazine.example/Library/RequestListener";
	final static public String DEF_TOVIZINE_LOGIN_REQUEST_URL = "https://api.magazine.example/Pretest/RequestListener";
	static public String DEF_LOGIN_REQUEST_URL = "https://api.library.example/Pretest/RequestListener";
	final static public String DEF_TOVIZINE_PRETEST_REQUEST_URL = "http://api.magazine.example/Pretest/RequestListener";
	static public String DEF_PRETEST_REQUEST_URL = "http://api.library.example/Pretest/RequestListener";
	static public String login_id = "";
	static public String login_password = "";
	static public String media_id = "";
	/**
	 * Set in onCreate. When true, login fields are also saved and loaded, and startViewerForResult
	 * skips the purchase check.
	 */
	static public boolean DEF_CHECK_APP = false;
	/**
	 * initMediaPreferences sets this to false; initTitleLayout branches on it for the detail and
	 * store modes.
	 */
	static public boolean IS_TABLET;
	/**
	 * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in int before it is widened to long.
	 */
	static public long DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY = 500 * 1024 * 1024;
	
	/** Market Type */
	final static public int MARKET_TYPE_NONE = -1;
	/**
	 * Chosen by matching the DEF_MARKET_TYPE resource, ignoring case; text that matches none of
	 * them gives MARKET_TYPE_NONE.
	 */
	final static public int MARKET_TYPE_PLAY_STORE = 0;
	final static public int MARKET_TYPE_UPLUS_MARKET = 1;
	final static public int MARKET_TYPE_TSTORE = 2;
	
	static public int DEF_MARKET_TYPE;
	static public String DEF_UPLUS_PID;
	static public String DEF_TSTORE_PID;
	
	/**
	 * Screen modes passed to initTitleLayout; each one picks which title-bar buttons become
	 * visible.
	 */
	final static public int MODE_STORE 		    = 0;
	final static public int MODE_STORAGE 		= 1;
	final static public int MODE_WALLET 		= 2;
	final static public int MODE_DETAIL 		= 3;
	final static public int MODE_INFOMATION 	= 4;
	
	static public String DEF_SDKAD_ISSUE_ID;
	static public String DEF_SDKAD_LD_SLOT_ID;
	static public String DEF_AD_TYPE;
	static public String DEF_UAD_SLOT_ID;
	static public String DEF_UAD_SLOT_ID_LOADING;
	static public String DEF_SDKAD_BN2_SLOT_ID;
	static public String DEF_ADMOB_UNIT_ID;
	
	static public String DEF_PUSH_SENDER_ID;
	
	static public String DEF_MAGAZINE_DIRECTORY;
	static public String DEF_MAGAZINE_COVER_DIRECTORY;
	
	/**
	 * Each flag is true only when its resource string is exactly "true"; any other text gives
	 * false.
	 */
	static public Boolean DEF_HAS_PURCHASED;
	static public Boolean DEF_HAS_SHARED;
	static public Boolean DEF_HAS_SUBSCRIPTION;
	static public Boolean DEF_MONTHLY_MAGAZINE;
	static public Boolean DEF_IS_COMIC;
	
	/**
	 * 5 * 1000 = 5,000 milliseconds.
	 */
	final static public int REQUEST_TIMEOUT = 5 * 1000;
	
	/**
	 * Keys for the user fields in the default preferences; the login fields use literal keys in
	 * the write and read methods.
	 */
	final static public String STRING_UAID = "uaid";
	final static public String STRING_GENDER = "gender";
	final static public String STRING_AGE_GROUP = "age";
	final static public String STRING_REGISTRATION_ID = "registration_id";

	public static Typeface nanum_face;
	public static Typeface nanum_bold_face;
	public static Typeface ariblk_face;
	
	static public boolean DEBUG = true;
	
	/**
	 * Set first in onCreate; every static preference method uses it, so calling one before
	 * onCreate runs has no context.
	 */
	static private Context context;
	
	//settings
	static public Boolean  checkPushNoti;
	/**
	 * readSettingValue fills these before use; writeSettingValue unboxes them, so it needs them to
	 * be non-null.
	 */
	static public Boolean  check3gNetworkNoti;
	static public Boolean  checkMagazineSaveLastView;
	
	@Override
	public void onCreate() {
		
		// Must come before readUserInformationValue and readSettingValue, which read preferences
		// through this static context.
		context = getApplicationContext();
		
		// The store's and wallet's "more issues" call the server on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		
		// Fills DEF_MEDIA_ID and may turn on the tovizine flag, and the check just below reads
		// both.
		initMediaPreferences();
		
		// Check mode applies when the media id is empty, or is "10074" without the tovizine flag,
		// or "20008" with it; for example "10074" in a tovizine build leaves DEF_CHECK_APP false.
		if(TextUtils.isEmpty(DEF_MEDIA_ID) || ("10074".equals(DEF_MEDIA_ID) && !N2GData.isTovizine()) 
				|| ("20008".equals(DEF_MEDIA_ID) && N2GData.isTovizine())){
			DEF_CHECK_APP = true;
		}
		
		nanum_face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothic.ttf");
		nanum_bold_face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothicExtraBold.ttf");
		ariblk_face = Typeface.createFromAsset(getAssets(), "fonts/ariblk.ttf");
		
		// Uses the package name set by initMediaPreferences; if the lookup fails,
		// DEF_APP_VERSION_NAME stays "".
		try {
		    PackageManager pm = getApplicationContext().getPackageManager();
		    PackageInfo pi = pm.getPackageInfo(DEF_PACKAGE_NAME, 0);
		    DEF_APP_VERSION_NAME = pi.versionName;
		} catch (Exception e) {
			if (DEBUG) Log.d(DEF_TAG, getString(R.string.error_failed_to_get_appinformation));
		}
		
		// Runs after DEF_CHECK_APP is decided, because that flag controls whether the login fields
		// are loaded.
		readUserInformationValue();
		readSettingValue();
		
		// An empty uaid means no user details have been stored, so the app is treated as starting
		// for the first time and its folders are prepared.
		if (uaid.length() == 0)
		{
			if (FileManager.me().isExist(DEF_MAGAZINE_LAST_DIRECTORY))
			{
				// The folder at the old external path is removed first, then the app-specific
				// magazine folder is created in its place.
				FileManager.me().deleteDirectory(DEF_MAGAZINE_LAST_DIRECTORY);
				FileManager.me().makeDir(DEF_MAGAZINE_DIRECTORY);			
			} else {
				FileManager.me().makeDir(DEF_MAGAZINE_DIRECTORY);
			}
			// A ".nomedia" file in the magazine folder keeps the platform's media scanner from
			// indexing it.
			FileManager.me().makeEmptyFile(DEF_MAGAZINE_DIRECTORY, DEF_NOMEDIA_FILENAME);			
			FileManager.me().makeDir(DEF_MAGAZINE_COVER_DIRECTORY);
		}
		
		if (DEBUG) Log.d("<<N2G>>", "!!!->DEF_MAGAZINE_DIRECTORY->" + DEF_MAGAZINE_DIRECTORY);
		if (DEBUG) Log.d("<<N2G>>", "!!!->DEF_MAGAZINE_COVER_DIRECTORY->" + DEF_MAGAZINE_COVER_DIRECTORY);
		if (DEBUG) Log.d("<<N2G>>", "android.os.Build.MODEL=>" + android.os.Build.MODEL);
		
		super.onCreate();
	}
	
	/**
	 * Like the other setters, this changes the field at once but writes to preferences only when
	 * bUpdate is true; passing null for bUpdate would fail when it unboxes.
	 */
	public static void setUaid(String id, Boolean bUpdate)
	{
		uaid = id;
		if (bUpdate) writeUserInformationValue();
	}
	
	public static void setGender(String gen, Boolean bUpdate)
	{
		gender = gen;
		if (bUpdate) writeUserInformationValue();
	}
	
	public static void setAgeGroup(String age, Boolean bUpdate)
	{
		age_group = age;
		if (bUpdate) writeUserInformationValue();
	}
	
	public static void setRegistrationId(String registration, Boolean bUpdate)
	{
		registration_id = registration;
		if (bUpdate) writeUserInformationValue();
	}
	
	public static boolean IsLastLoginedId(String id)
	{
		// login_id starts as "" and is never set to null here, so this never throws; a null id
		// gives false.
		return login_id.equals(id);
	}
	
	public static boolean IsLastMediaId(String media_id)
	{
		return DEFINE.media_id.equals(media_id);
	}
	
	/**
	 * Sets both DEF_MEDIA_ID and media_id, so the active media id and the last-login media id
	 * match after a login.
	 */
	public static void setLoginInformation(String id, String pw, String media_id, Boolean bUpdate)
	{
		login_id = id;
		login_password = pw;
		DEFINE.DEF_MEDIA_ID = media_id;
		DEFINE.media_id = media_id;
		if (bUpdate) writeUserInformationValue();
	}
	
	public static String getUaid()
	{
		return uaid;
	}
	
	public static String getGender()
	{
		return gender;
	}
	
	public static String getAgeGroup()
	{
		return age_group;
	}
	
	public static String getRegistartionId()
	{
		return registration_id;
	}
	
	/**
	 * Saves all four user fields in one commit, which writes synchronously; the login fields are
	 * added only in check mode.
	 */
	public static void writeUserInformationValue()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(STRING_UAID, uaid);
		editor.putString(STRING_GENDER, gender);
		editor.putString(STRING_AGE_GROUP, age_group);
		editor.putString(STRING_REGISTRATION_ID, registration_id);
		if (DEF_CHECK_APP)
		{
			editor.putString("login_id", login_id);
			editor.putString("login_password", login_password);
			// DEF_MEDIA_ID is saved under "media_id", but readUserInformationValue loads that key
			// into media_id only. DEF_MEDIA_ID is therefore taken again from resources on each
			// start.
			editor.putString("media_id", DEF_MEDIA_ID);
		}
		editor.commit();
	}
	
	/**
	 * A missing key loads as "", which keeps the uaid length test in onCreate safe on a fresh
	 * install.
	 */
	public static void readUserInformationValue()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		uaid = sp.getString(STRING_UAID, "");
		gender = sp.getString(STRING_GENDER, "");
		age_group = sp.getString(STRING_AGE_GROUP, "");
		registration_id = sp.getString(STRING_REGISTRATION_ID, "");
		if (DEF_CHECK_APP)
		{
			login_id = sp.getString("login_id", "");
			login_password = sp.getString("login_password", "");
			media_id = sp.getString("media_id", "");
		}
	}
	
	public static void setPushNoti(Boolean bSet, Boolean bUpdate)
	{
		checkPushNoti = bSet;
		
		if (bUpdate) writeSettingValue();
	}
	
	public static void set3gNetworkNoti(Boolean bSet, Boolean bUpdate)
	{
		check3gNetworkNoti = bSet;
		
		if (bUpdate) writeSettingValue();
	}
	
	public static void setMagazineSaveLastView(Boolean bSet, Boolean bUpdate)
	{
		checkMagazineSaveLastView = bSet;
		
		if (bUpdate) writeSettingValue();
	}
	
	public static Boolean getPushNoti()
	{
		return checkPushNoti;
	}
	
	public static Boolean get3gNetworkNoti()
	{
		return check3gNetworkNoti;
	}
	
	public static Boolean getMagazineSaveLastView()
	{
		return checkMagazineSaveLastView;
	}
	
	/**
	 * Called by the setting setters when bUpdate is true; it writes all three switches together.
	 */
	public static void writeSettingValue()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("push_noti_on", checkPushNoti);
		editor.putBoolean("network_3g_noti_on", check3gNetworkNoti);
		editor.putBoolean("magazine_save_last_view_on", checkMagazineSaveLastView);
		editor.commit();
	}
	
	/**
	 * Sets the defaults used when a switch has never been saved; saved values always win.
	 */
	public static void readSettingValue()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// For a tovizine build with media id "1002", all three switches default to off; any other
		// build defaults push and last-view to on.
		if (N2GData.isTovizine() && "1002".equals(DEF_MEDIA_ID))
		{
			checkPushNoti = sp.getBoolean("push_noti_on", false);
			check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", false);
			checkMagazineSaveLastView = sp.getBoolean("magazine_save_last_view_on", false);
		} else {
			checkPushNoti = sp.getBoolean("push_noti_on", true);
			// When the device does not support 3G, the 3G-network switch defaults to off. For
			// example, a fresh Wi-Fi-only device loads false, and a 3G phone loads true.
			if (!NetworkStatusChecker.me().is3GSupported(context)) {
				check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", false);
			} else {
				check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", true);
			}
			checkMagazineSaveLastView = sp.getBoolean("magazine_save_last_view_on", true);
		}
	}
	
	/**
	 * initialize media information defines.
	 */
	private void initMediaPreferences()
	{
		// --------------------------------
		// package name
		// --------------------------------
		DEF_PACKAGE_NAME = getApplicationContext().getApplicationInfo().packageName;
		
		// --------------------------------
		// device type
		// --------------------------------
		DEF_DEVICE_TYPE = getString(R.string.DEF_DEVICE_TYPE);
		
		// --------------------------------
		// media_id
		// --------------------------------
		DEF_MEDIA_ID = getString(R.string.DEF_MEDIA_ID);
		
		// --------------------------------
		// path information
		// --------------------------------
		DEF_MAGAZINE_LAST_DIRECTORY = (Environment.getExternalStorageDirectory().getAbsolutePath())
				+ getString(R.string.DEF_MAGAZINE_LAST_DIRECTORY);
		
		// --------------------------------
		// market URI
		// --------------------------------			
		DEF_MAGAZINE_MARKET_URI = "market://details?id=" + DEF_PACKAGE_NAME;
		
		// --------------------------------
		// push sender ID
		// --------------------------------			
		DEF_PUSH_SENDER_ID = getString(R.string.DEF_PUSH_SENDER_ID);
		
		// --------------------------------
		// region code
		// --------------------------------
		DEF_REGION_CODE = getResources().getConfiguration().locale.getCountry();
		
		// The app-specific external folder "mag". The trailing slash lets the cover folder become
		// ".../mag/cover/" by plain concatenation.
		DEF_MAGAZINE_DIRECTORY = getExternalFilesDir("mag").getAbsolutePath() + "/";
		DEF_MAGAZINE_COVER_DIRECTORY = DEF_MAGAZINE_DIRECTORY + DEF_COVER;
		
		// --------------------------------
		// authority
		// --------------------------------
		DEF_HAS_PURCHASED = "true".equals(getString(R.string.DEF_HAS_PURCHAGED)) ? true : false;
		// Same rule as the purchase flag above: only the exact string "true" enables subscription,
		// comic mode or sharing.
		DEF_HAS_SUBSCRIPTION = "true".equals(getString(R.string.DEF_HAS_SUBSCRIPTION)) ? true : false;
		DEF_IS_COMIC = "true".equals(getString(R.string.DEF_IS_COMIC)) ? true : false;
		DEF_HAS_SHARED = "true".equals(getString(R.string.DEF_HAS_SHARED)) ? true : false;
		
		// --------------------------------
		// adSDK ad_type, issueId, adSDK slotId, uplusapp adSDK slotId for loading page, bn2 slotId
		// --------------------------------
		DEF_AD_TYPE = getString(R.string.DEF_AD_TYPE);
		DEF_SDKAD_ISSUE_ID = getString(R.string.DEF_SDKAD_ISSUE_ID);
		DEF_SDKAD_LD_SLOT_ID = getString(R.string.DEF_SDKAD_LD_SLOT_ID);
		DEF_UAD_SLOT_ID = getString(R.string.DEF_UAD_SLOT_ID);
		DEF_UAD_SLOT_ID_LOADING = getString(R.string.DEF_UAD_SLOT_ID_LOADING);
		DEF_SDKAD_BN2_SLOT_ID = getString(R.string.DEF_SDKAD_BN2_SLOT_ID);
		// The ad type and ad slot ids are copied unchanged from resources for other classes to
		// read.
		DEF_ADMOB_UNIT_ID = getString(R.string.DEF_ADMOB_UNIT_ID);
		
		IS_TABLET = false;
		
		// --------------------------------
		// market type
		// --------------------------------
		String mMarketType = getString(R.string.DEF_MARKET_TYPE);
		
		// compareToIgnoreCase returning 0 means equal apart from case, so "PlayStore" and
		// "PLAYSTORE" both select MARKET_TYPE_PLAY_STORE.
		if (mMarketType.compareToIgnoreCase("playstore") == 0)
		{
			DEF_MARKET_TYPE = MARKET_TYPE_PLAY_STORE;
			DEF_MAGAZINE_HTTP_URI = "https://play.google.com/store/apps/details?id=" + DEF_PACKAGE_NAME;
		}
		else if (mMarketType.compareToIgnoreCase("uplus") == 0)
		{
			// This PID resource is read only in this branch; the other market types leave
			// DEF_UPLUS_PID null.
			DEF_UPLUS_PID = getString(R.string.DEF_UPLUS_PID);
			DEF_MARKET_TYPE = MARKET_TYPE_UPLUS_MARKET;
			DEF_MAGAZINE_HTTP_URI = "http://adp.uplus.co.kr:8002/web/appraisal/appraisal_main.dn?pid=" + DEF_UPLUS_PID;
		}
		else if (mMarketType.compareToIgnoreCase("tstore") == 0)
		{
			DEF_MARKET_TYPE = MARKET_TYPE_TSTORE;
			// getIdentifier returns 0 when no such string resource exists. In that case the PID is
			// "" and the web URI ends with just the base path.
			int nResId = getResources().getIdentifier("DEF_TSTORE_PID", "string", getPackageName());
			DEF_TSTORE_PID = nResId > 0 ? getString(nResId) : "";
			DEF_MAGAZINE_HTTP_URI = "http://tsto.re/" + DEF_TSTORE_PID;
		}
		else
		{
			// An unknown market type still gets the web store link, but DEF_MARKET_TYPE is
			// MARKET_TYPE_NONE (-1).
			DEF_MAGAZINE_HTTP_URI = "https://play.google.com/store/apps/details?id=" + DEF_PACKAGE_NAME;
			DEF_MARKET_TYPE = MARKET_TYPE_NONE;
		}
		
		// --------------------------------
		// incase of tovizine app
		// --------------------------------
		{
			// An optional resource looked up by name: when it is absent (id 0) or not "true", the
			// default URLs and flag stay as they are.
			int nResId = getResources().getIdentifier("tovizine", "string", getPackageName());
			
			if (nResId > 0 && "true".equals(getResources().getString(nResId)))
			{
				DEF_REQUEST_URL = DEF_TOVIZINE_REQUEST_URL;
				DEF_LOGIN_REQUEST_URL = DEF_TOVIZINE_LOGIN_REQUEST_URL;
				DEF_PRETEST_REQUEST_URL = DEF_TOVIZINE_PRETEST_REQUEST_URL;
				N2GData.setTovizine(true);
			}
		}
		
		// -----------------------------------
		// N2GWebView: pass horizontal touch events on
		// -----------------------------------
		{
			// Same optional-resource pattern: only an exact "true" turns on passing horizontal
			// touches through N2GWebView.
			int nResId = getResources().getIdentifier("pass_webview_horizontal_touch", "string", getPackageName());
			
			if (nResId > 0 && "true".equals(getResources().getString(nResId)))
			{
				N2GWebView.passHorizontalTouchEvent = true;
			}
		}
		
		// Copies the billing public key from resources into the Security class field for later
		// purchase checks.
		Security.base64EncodedPublicKey = getString(R.string.DEF_BILLING_KEY);
		
		// -----------------------------------
		// SNS key
		// -----------------------------------
		SnsHandler.FACEBOOK_APP_ID = getString(R.string.DEF_FACEBOOK_APP_ID);
		// The social-sharing keys are copied from resources into the SnsHandler static fields.
		SnsHandler.TWITTER_CONSUMER_KEY = getString(R.string.DEF_TWITTER_CONSUMERKEY);
		SnsHandler.TWITTER_CONSUMER_SECRET = getString(R.string.DEF_TWITTER_CONSUMERSERCRET);
		SnsHandler.TWITPIC_API_KEY = getString(R.string.DEF_TWITPIC_API_KEY);
	}
	
	/**
	 * Held in static fields so the purchase and dialog callbacks, and writeViewerResult, can reach
	 * the latest issue and activity. Each new call replaces them.
	 */
	static Issue viewerIssue = null;
	static Activity myActivity = null;
	
	public static void startViewerForResult(Activity from, Issue issue)
	{
		viewerIssue = issue;
		myActivity = from;
		
		N2GBillingHandler billingHandler = N2GBillingHandler.getInstance();
		
		// Purchase is requested only outside check mode, for a paid issue ("Y") that was bought
		// neither on its own nor through the media.
		if (!DEF_CHECK_APP 
				&& "Y".equals(issue.getChargedItem())
				&& !billingHandler.isIssuePurchased(from, issue.getIssueId())
				&& !billingHandler.isMediaPurchased(from, DEFINE.DEF_MEDIA_ID))
		{
			billingHandler.requestMagazinePurchase(from, issue.getIssueId(), new N2GBillingHandler.OnPurchaseListener()
			{

				@Override
				public void onSucceed() {
					// On success the method runs again, so purchase state is checked anew and the
					// flow goes on to the resume prompt or the viewer.
					startViewerForResult(myActivity, viewerIssue);
				}

				@Override
				public void onFailed() {
				}
				
			});
		}
		else
		{
			// Asks about resuming only when the last-view setting is on and the issue has a
			// non-empty stored page name.
			if (DEFINE.getMagazineSaveLastView() && issue.getRememberLastView() != null && issue.getRememberLastView().length() > 0)
			{
				AlertDialog dlg;
				dlg = new AlertDialog.Builder(from).create();
				dlg.setTitle(context.getString(R.string.continue_title));
				dlg.setMessage(context.getString(R.string.lastpageview));
				// The first button starts from the beginning by passing an empty page name.
				dlg.setButton(from.getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	readyViewer(myActivity, viewerIssue, "");
	                	dlg.dismiss();
	                }
	            });
				
				// The second button passes the stored page name, so the viewer opens at that page.
				dlg.setButton2(from.getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	readyViewer(myActivity, viewerIssue, viewerIssue.getRememberLastView());
	                	dlg.dismiss();
	                }
	            });
				
				dlg.show();
			}
			else
			{
				readyViewer(from, issue, "");
			}
		}
	}
	
	public static void readyViewer(Activity from, Issue issue, String pageName)
	{
		// Passes the issue, page name and a Media built from the DEF_ fields to N2GViewerActivity.
		// Both the media id and the media name are set to DEF_MEDIA_ID.
		Intent intent = new Intent(from, N2GViewerActivity.class);
		intent.putExtra("issue", issue);
		intent.putExtra("pageName", pageName);
		Media media = new Media();
		media.mediaId = DEFINE.DEF_MEDIA_ID;
		media.mediaName = DEFINE.DEF_MEDIA_ID;
		// Read from resources on each launch rather than cached, using the same exact "true" rule.
		media.has3D = "true".equals(from.getString(R.string.DEF_HAS_3D)) ? true : false;
		media.hasPurchased = DEFINE.DEF_HAS_PURCHASED;
		media.hasShared = DEFINE.DEF_HAS_SHARED;
		media.hasSubscription = DEFINE.DEF_HAS_SUBSCRIPTION;
		media.isComic = DEFINE.DEF_IS_COMIC;
		intent.putExtra("media", media);
		// Request code 0 is the value writeViewerResult checks for, so a different code here would
		// make it ignore the result.
		from.startActivityForResult(intent, 0);
		
		Log.d(DEF_TAG, "startViewerForResult() - from : " + from + " / issueId : " + issue.getIssueId() + " / issuePath : " + issue.getMyContentPath());
	}
	
	public static void writeViewerResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Acts only on a successful result with data from request code 0; any other result is
		// dropped.
		if (data != null && requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			final String issueId = data.getStringExtra("issueId");
			final String pageName = data.getStringExtra("pageName");
			// If the extra is missing, the page count defaults to 0.
			final int pageCount = data.getIntExtra("pageCount", 0);
			
			Log.d(DEF_TAG, "writeViewerResult() - issueId : " + issueId + " / pageName : " + pageName + " / pageCount : " + pageCount);
			
			// The issue record is updated on a new thread, using the activity stored by the last
			// startViewerForResult.
			new Thread(new Runnable()
			{
				public void run()
				{
					IssueHandler.me().setResultIssueView(myActivity, issueId, pageName, pageCount);
				}
			}).start();
		}
	}
	
	public static void initTitleLayout(Window window, int mode)
	{
		// The Window overloads pass the window's decor view, and the two-argument forms pass a
		// null title.
		initTitleLayout(window.getDecorView(), mode, null);
	}
	
	public static void initTitleLayout(Window window, int mode, String title)
	{
		initTitleLayout(window.getDecorView(), mode, title);
	}
	
	public static void initTitleLayout(View decorView, int mode)
	{
		initTitleLayout(decorView, mode, null);
	}
	
	public static void initTitleLayout(View decorView, int mode, String title)
	{
		// Looks up every title-bar view at the start; the switch below assumes the layout contains
		// all of the views that the chosen mode uses.
		ImageButton btnFirstLeft		= (ImageButton)decorView.findViewById(R.id.btn_first_left);
		ImageView sperator0				= (ImageView)decorView.findViewById(R.id.seperator_0);
		ImageView imgTitle				= (ImageView)decorView.findViewById(R.id.img_title);
		TextView txtTitle				= (TextView)decorView.findViewById(R.id.txt_title);
		
		ImageButton btnSecondRight		= (ImageButton)decorView.findViewById(R.id.btn_second_right);
		ImageView sperator1				= (ImageView)decorView.findViewById(R.id.seperator_1);
		ImageButton btnFirstRight		= (ImageButton)decorView.findViewById(R.id.btn_first_right);
		ImageView sperator2				= (ImageView)decorView.findViewById(R.id.seperator_2);
		
		// Each case only makes views visible and never hides any, so buttons a mode does not use
		// keep their layout state. An unknown mode changes nothing.
		switch (mode)
		{
		case MODE_DETAIL:
			imgTitle.setVisibility(View.VISIBLE);
			// The title text is applied only in detail mode; in the other modes the title argument
			// is ignored.
			if (title != null) txtTitle.setText(title);
			// On a tablet, detail mode shows a close button on the right; on a phone it shows a
			// back button and separator on the left.
			if (IS_TABLET)
			{
				btnFirstRight.setImageResource(R.drawable.button_popup_close);
				btnFirstRight.setVisibility(View.VISIBLE);
			}
			else
			{
				btnFirstLeft.setImageResource(R.drawable.button_title_back);
				btnFirstLeft.setVisibility(View.VISIBLE);
				sperator0.setVisibility(View.VISIBLE);
			}
			break;
		case MODE_WALLET:
			btnFirstLeft.setImageResource(R.drawable.button_title_storage);
			btnFirstLeft.setVisibility(View.VISIBLE);
			sperator0.setVisibility(View.VISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			
			btnSecondRight.setImageResource(R.drawable.button_title_main);
			btnSecondRight.setVisibility(View.VISIBLE);
			sperator1.setVisibility(View.VISIBLE);
			
			btnFirstRight.setImageResource(R.drawable.button_title_information);
			btnFirstRight.setVisibility(View.VISIBLE);
			sperator2.setVisibility(View.VISIBLE);
			break;
		case MODE_STORE:
			btnFirstLeft.setImageResource(R.drawable.button_title_storage);
			btnFirstLeft.setVisibility(View.VISIBLE);
			sperator0.setVisibility(View.VISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			
			// Only the tablet store bar adds the wallet button and its separator on the right.
			if (IS_TABLET)
			{
				btnSecondRight.setImageResource(R.drawable.button_title_wallet);
				btnSecondRight.setVisibility(View.VISIBLE);
				sperator1.setVisibility(View.VISIBLE);
			}
			
			btnFirstRight.setImageResource(R.drawable.button_title_information);
			btnFirstRight.setVisibility(View.VISIBLE);
			sperator2.setVisibility(View.VISIBLE);
			break;
		case MODE_STORAGE:
			btnFirstLeft.setImageResource(R.drawable.button_title_store);
			btnFirstLeft.setVisibility(View.VISIBLE);
			sperator0.setVisibility(View.VISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			
			btnSecondRight.setImageResource(R.drawable.button_title_edit);
			btnSecondRight.setVisibility(View.VISIBLE);
			sperator1.setVisibility(View.VISIBLE);
			
			btnFirstRight.setImageResource(R.drawable.button_title_information);
			btnFirstRight.setVisibility(View.VISIBLE);
			sperator2.setVisibility(View.VISIBLE);
			break;
		case MODE_INFOMATION:
			// Information mode shows only the back button, its separator and the title image.
			btnFirstLeft.setImageResource(R.drawable.button_title_back);
			btnFirstLeft.setVisibility(View.VISIBLE);
			sperator0.setVisibility(View.VISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			
			break;
		}
	}
}
