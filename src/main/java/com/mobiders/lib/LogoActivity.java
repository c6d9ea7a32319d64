package com.mobiders.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.magazine_phone.von.R;

/**
 * The launcher. While the logo shows, a worker thread asks for the newest app version, sends the
 * launch log and fetches the first issue page; then the store opens and this screen closes. When the
 * server names another version, its notice shows first: OK opens the market, cancel (unless the
 * update is forced) goes on into the store.
 */
public class LogoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_activity);

		final Context context = getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				RequestSender rs = new RequestSender();
				// A failed request leaves the newest version name as it is.
				final Bundle info = JSONParser.me().parseMediaVersionInfo(rs.sendRequest(XMLMaker.me().RequestMediaVersion()));
				if (info != null) {
					DEFINE.DEF_NEWEST_APP_VERSION_NAME = info.getString(JSONParser.MEDIA_VERSION_NAME);
				}
				rs.sendLogForMediaLaunchNotification(context);

				// Offline, setPageCount brings nothing and the store shows the issues already stored.
				IssueHandler.me().setPageCount(context, 1);
				IssueHandler.me().synchronizeDBList(context);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Left with back while waiting: the store does not open.
						if (isFinishing()) return;
						String newest = info == null ? null : info.getString(JSONParser.MEDIA_VERSION_NAME);
						if (newest == null || newest.length() == 0 || newest.equals(DEFINE.DEF_APP_VERSION_NAME)) {
							openStore();
							return;
						}
						AlertDialog.Builder notice = new AlertDialog.Builder(LogoActivity.this)
								.setTitle(R.string.normal_information)
								.setMessage(info.getString(JSONParser.ALERT_TEXT))
								.setPositiveButton(R.string.normal_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										goToStore(LogoActivity.this, info.getString(JSONParser.MARKET_URL));
										finish();
									}
								});
						if ("Y".equals(info.getString(JSONParser.FORCE_TO_UPDATE))) {
							notice.setCancelable(false);
						} else {
							notice.setNegativeButton(R.string.normal_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									openStore();
								}
							});
							// Left with back while the notice shows: the store does not open.
							notice.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
						}
						notice.show();
					}
				});
			}
		}.start();
	}

	private void openStore() {
		startActivity(new Intent(this, StoreActivity.class));
		finish();
	}

	/**
	 * Opens the app's page in the store: the given url when there is one, the market link for the
	 * play store (or no market), otherwise the market's web page.
	 */
	public static void goToStore(Activity activity, String url) {
		Uri uri;
		if (url != null) {
			uri = Uri.parse(url);
		} else if (DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_PLAY_STORE || DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_NONE) {
			uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
		} else {
			uri = Uri.parse(DEFINE.DEF_MAGAZINE_HTTP_URI);
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
