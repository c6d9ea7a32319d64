/*
 * Shows either a settings screen or a plain information screen, chosen in onCreate from the "mode"
 * extra. The settings screen restores three checkboxes from DEFINE and saves each change through
 * onCheckedChanged. It also shows the space used, offers a delete-all action that is blocked
 * during downloads, and, when DEF_HAS_SHARED is set, adds Facebook, Twitter and email sharing
 * through onShareListner. Both modes start with initView, which sets up the title bar and back
 * button and reads the stored settings before any checkbox is restored. A Handler owned by the
 * activity lets networkCheck show its toast on the main thread.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.messagemanager.PushServiceRegister;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.TwitterHandler;

import java.util.ArrayList;

public class InformationDetailActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * True only when the intent carries mode "setting". It stays false when there is no intent,
	 * which selects the information layout.
	 */
	private boolean isSetting;

	private TextView push_setting_title;
	private TextView check_push_title;
	private TextView check_network3g_title;
	private TextView continue_check_title;
	private TextView continue_desc;
	private TextView check_magazine_save_view_title;
	private TextView storage_manager_title;
	private TextView currentTotalSize;
	private TextView delete_all_title;

	private CheckBox checkPushNoti;
	private CheckBox network3gNoti;
	private CheckBox magazineSaveLastView;

	private ImageButton deleteAll;
	private ImageButton cancelBT;

	private TextView alert_desc;

	private TextView magazine_total_space;

	private Context context;

	private static final String[] PERMISSIONS = new String[] {
			"publish_stream", "read_stream", "offline_access" };

	private FacebookHandler mFacebook;
	private TwitterHandler mTwitter;

	private TextView share_title;
	private RelativeLayout layoutFacebook;
	private RelativeLayout layoutTwitter;
	private RelativeLayout layoutEmail;

	private SnsDialog snsDialog;

	private View alert_3g_line;
	private View alert_3g_body;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null)
			isSetting = (intent.getStringExtra("mode").equals("setting"));

		setContentView((isSetting) ? R.layout.layout_setting
				: R.layout.layout_info);
		context = getApplicationContext();
		if (isSetting)
			initSettingLayout();
		else
			initInformationLayout();
	}

	private void initSettingLayout() {
		initView();

		// The listener is attached before the stored value is restored, so setChecked(true) fires
		// onCheckedChanged. That saves the same value again and, for push, registers the push
		// service once more. A stored false leaves the layout's default state and fires nothing.
		checkPushNoti = (CheckBox) findViewById(R.id.cb_push);
		checkPushNoti.setOnCheckedChangeListener(this);
		if (DEFINE.getPushNoti())
			checkPushNoti.setChecked(true);

		network3gNoti = (CheckBox) findViewById(R.id.cb_connect);
		network3gNoti.setOnCheckedChangeListener(this);
		if (DEFINE.get3gNetworkNoti())
			network3gNoti.setChecked(true);

		magazineSaveLastView = (CheckBox) findViewById(R.id.cb_continue);
		magazineSaveLastView.setOnCheckedChangeListener(this);
		if (DEFINE.getMagazineSaveLastView())
			magazineSaveLastView.setChecked(true);

		// currentTotalSize and magazine_total_space both look up tv_total_space, so they are the
		// same view: the size text is set here and the font is set further down.
		currentTotalSize = (TextView) findViewById(R.id.tv_total_space);
		updateCurrentTotalSize();
		push_setting_title = (TextView) findViewById(R.id.tv_alert);
		push_setting_title.setTypeface(DEFINE.nanum_bold_face);

		alert_desc = (TextView) findViewById(R.id.tv_alert_desc);
		alert_desc.setTypeface(DEFINE.nanum_face);

		check_push_title = (TextView) findViewById(R.id.tv_push);
		check_push_title.setTypeface(DEFINE.nanum_face);

		check_network3g_title = (TextView) findViewById(R.id.tv_connect);
		check_network3g_title.setTypeface(DEFINE.nanum_face);

		continue_check_title = (TextView) findViewById(R.id.tv_continue);
		continue_check_title.setTypeface(DEFINE.nanum_bold_face);

		continue_desc = (TextView) findViewById(R.id.tv_continue_desc);
		continue_desc.setTypeface(DEFINE.nanum_face);

		check_magazine_save_view_title = (TextView) findViewById(R.id.tv_continue_check);
		check_magazine_save_view_title.setTypeface(DEFINE.nanum_face);

		storage_manager_title = (TextView) findViewById(R.id.tv_storage);
		storage_manager_title.setTypeface(DEFINE.nanum_bold_face);

		delete_all_title = (TextView) findViewById(R.id.tv_storage_delete);
		delete_all_title.setTypeface(DEFINE.nanum_face);
		deleteAll = (ImageButton) findViewById(R.id.ib_delete_all);
		deleteAll.setOnClickListener(this);

		magazine_total_space = (TextView) findViewById(R.id.tv_total_space);
		magazine_total_space.setTypeface(DEFINE.nanum_face);

		// Without shared features the whole sharing section is hidden and the three share layout
		// fields stay null.
		if (DEFINE.DEF_HAS_SHARED) {

			share_title = (TextView) findViewById(R.id.tv_share);
			share_title.setTypeface(DEFINE.nanum_bold_face);
			layoutFacebook = (RelativeLayout) findViewById(R.id.relative_facebook);
			layoutFacebook.setOnClickListener(onShareListner);
			layoutTwitter = (RelativeLayout) findViewById(R.id.relative_twitter);
			layoutTwitter.setOnClickListener(onShareListner);

			layoutEmail = (RelativeLayout) findViewById(R.id.relative_email);
			layoutEmail.setOnClickListener(onShareListner);
		} else {
			findViewById(R.id.linear_shared).setVisibility(View.GONE);
		}

		alert_3g_line = findViewById(R.id.alert_3g_line);
		alert_3g_body = findViewById(R.id.alert_3g_body);
		// On devices without 3G support, the 3G alert row and its separator line are hidden.
		if (!NetworkStatusChecker.me().is3GSupported(getApplicationContext())) {
			alert_3g_line.setVisibility(View.GONE);
			alert_3g_body.setVisibility(View.GONE);
		}

	}

	/**
	 * The thread only posts a toast back through the handler, so the message that the network
	 * cannot be reached appears on the UI thread. Each call starts a new thread.
	 */
	private void networkCheck() {
		// 쓰레드 생성 및 실행
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								context,
								"네트워크에 접속할 수 없습니다. 네트워크를 체크하고 다시 이용 바랍니다.",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		t.start();
	}

	private View.OnClickListener onShareListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Each share target first checks for a network and only shows the toast when there is
			// none. A logged-out user is sent to login. Only a logged-in user gets the SnsDialog,
			// built with 0 for Facebook and 1 for Twitter.
			case R.id.relative_facebook:
				if (!(NetworkStatusChecker.me()
						.isEnabledNetwork(InformationDetailActivity.this.context))) {
					networkCheck();
				} else {
					mFacebook = FacebookHandler
							.getInstance(InformationDetailActivity.this.context);
					if (!mFacebook.isLogged()) {
						mFacebook.login(InformationDetailActivity.this, null);
					} else {
						// 0: Facebook
						snsDialog = SnsDialog
								.build(InformationDetailActivity.this, 0);
						snsDialog.show();
					}
				}

				break;
			case R.id.relative_twitter:
				if (!(NetworkStatusChecker.me()
						.isEnabledNetwork(InformationDetailActivity.this.context))) {
					networkCheck();
				} else {
					mTwitter = TwitterHandler
							.getInstance(InformationDetailActivity.this.context);
					if (!mTwitter.isLogged()) {
						mTwitter.login(InformationDetailActivity.this, null);
					} else {
						// 1: Twitter
						snsDialog = SnsDialog
								.build(InformationDetailActivity.this, 1);
						snsDialog.show();
					}
				}
				break;

			case R.id.relative_email:

				if (!(NetworkStatusChecker.me()
						.isEnabledNetwork(InformationDetailActivity.this.context))) {
					networkCheck();
				} else {
					// The email shares the first issue in the database list. With an empty list
					// the tap does nothing.
					ArrayList<Issue> issueList = IssueHandler.me().getDbList();

					if (issueList.size() > 0) {

						Issue issue = issueList.get(0);

						try {
							// 이메일제목에 appname + " " + issue name

							// 먼저 본문 작성
							String htmlText = "<html><boby>" + issue.getIssueDesc() + "<p><p>"
									+ getApplicationContext().getString(R.string.email_body)
									+ "<p><a href=\"" + DEFINE.DEF_MAGAZINE_HTTP_URI + "\">"
									+ DEFINE.DEF_MAGAZINE_HTTP_URI
									+ "<p><p></boby></html>";

							Log.d("mercury", htmlText);

							Intent sendIntent = new Intent(Intent.ACTION_SEND);

							// The subject fills the email_title format string with the app name, a
							// space and the issue name.
							sendIntent
									.putExtra(
											Intent.EXTRA_SUBJECT,
											String.format(
													getApplicationContext()
															.getString(
																	R.string.email_title),
													getApplicationContext()
															.getString(
																	R.string.app_name)
															+ " "
															+ issue.getIssueName()));

							sendIntent.setType("text/html");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									Html.fromHtml(htmlText));
							// Attaches the issue's large cover as a file URI built from the cover
							// directory plus the issue's cover path.
							sendIntent
									.putExtra(
											Intent.EXTRA_STREAM,
											Uri.parse("file://"
													+ DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
													+ issue.getMyLargeCoverPath()));
							startActivity(sendIntent);

						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	};

	private void initInformationLayout() {
		initView();
	}

	/**
	 * Shared by both layouts. The title bar uses the same mode as InformationActivity, and
	 * readSettingValue runs before initSettingLayout calls the DEFINE getters.
	 */
	private void initView() {
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_INFOMATION);

		cancelBT = (ImageButton) findViewById(R.id.btn_first_left);
		cancelBT.setOnClickListener(this);

		DEFINE.readSettingValue();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Boxes are matched by identity and each change is saved through DEFINE. The push box also
		// registers or unregisters the push service to match its new state.
		if (buttonView == checkPushNoti) {
			DEFINE.setPushNoti(isChecked, true);

			if (isChecked)
				PushServiceRegister.me().registerPushService(
						getApplicationContext());
			else
				PushServiceRegister.me().unregisterPushService(
						getApplicationContext());
		} else if (buttonView == network3gNoti) {
			DEFINE.set3gNetworkNoti(isChecked, true);
		} else if (buttonView == magazineSaveLastView) {
			DEFINE.setMagazineSaveLastView(isChecked, true);
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == cancelBT.getId()) {
			finish();
			overridePendingTransition(0, R.anim.down);
		} else if (v.getId() == deleteAll.getId()) {
			// Deleting is refused while StorageActivity reports a download in progress. In that
			// case a single-button dialog explains why.
			if (StorageActivity.isDownloadingProgressed() == false) {
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.delete_all_title));
				dlg.setMessage(context.getString(R.string.delete_all_message));

				// The first button cancels and the second confirms; only the confirm path deletes
				// anything.
				dlg.setButton(getString(R.string.normal_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dlg.dismiss();
							}
						});
				dlg.setButton2(getString(R.string.normal_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Deletes every downloaded issue, resynchronizes the issue list
								// with the database, then refreshes the size label so it shows the
								// reduced total.
								IssueHandler
										.me()
										.deleteManyIssues(
												InformationDetailActivity.this.context,
												IssueHandler
														.me()
														.getDbListWithDownloadedIssues());
								IssueHandler
										.me()
										.synchronizeDBList(
												InformationDetailActivity.this.context);
								updateCurrentTotalSize();
							}
						});
				dlg.show();
			} else {
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.delete_all_title));
				dlg.setMessage(context.getString(R.string.cannot_delete_all));

				dlg.setButton(getString(R.string.normal_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dlg.dismiss();
							}
						});
				dlg.show();
			}
		}
	}

	private void updateCurrentTotalSize() {
		long totalUsedSize = FileManager.me().getUsedFileSystemSize();
		// Dividing by 1E07 and then by 100f scales by 1E09 in all, and the int cast truncates to
		// two decimals. For example, 2,359,999,999 gives 235.9999999, cast to 235, shown as
		// 2.35Gb.
		int temporarySize = (int) (totalUsedSize / 1E07);
		currentTotalSize.setText(getString(R.string.current_total_size) + " : "
				+ temporarySize / 100f + "Gb");
	}
}
