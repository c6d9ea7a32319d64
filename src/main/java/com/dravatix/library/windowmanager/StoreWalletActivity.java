/*
 * Shows the user's magazine issues in a list beside a detail pane for one selected issue (cover,
 * name, description, badge and a download or show button), and sends the user to storage, store,
 * information, detail or viewer screens. The main-thread handler myHandler is also given to the
 * adapter; a GET_ISSUE_SMALL_COVERS message starts a worker thread that fetches missing covers and
 * then posts UPDATE_VIEW so the list redraws on the main thread. currentSelectedIssue is shared
 * state: showSelectedIssue sets it and the button handlers read it. The download button either
 * runs a patch check and then opens the viewer, or starts a download in StorageActivity after
 * network and free-space checks. onCreate must load issueList and build the adapter before
 * initView, which reads both.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.windowmanager.adapter.StoreWalletAdapter;
import com.dravatix.magazine_phone.von.R;

import java.io.InputStream;
import java.util.ArrayList;

public class StoreWalletActivity extends Activity implements Handler.Callback , View.OnClickListener
 {
	/**
	 * True while a first Back press waits for a second one; the delayed NEED_TO_FINISH message
	 * sets it back to false.
	 */
	private Boolean bExit = false;
	private ListView listView = null;
	private StoreWalletAdapter wallet_adapter = null;
	/**
	 * Issue list taken from IssueHandler in onCreate; initView and onResume read its first
	 * element, and clicks look up a position in it.
	 */
	private ArrayList<Issue> issueList = null;
	private Context context;
	/**
	 * Issue shown in the detail pane; download and cover clicks are ignored while it is null.
	 */
	private Issue currentSelectedIssue = null;
	/**
	 * Holds only the most recent progress dialog; closeProgressDialog dismisses that one.
	 */
	private ProgressDialog pDialog = null;
	/**
	 * Created in onCreate, so it is bound to the main thread and every handleMessage call runs
	 * there.
	 */
	private Handler myHandler;
	private ImageView cover;
	private TextView title;
	private TextView description;
	private ImageView new_tag;
	private View footer;
	private ImageButton downloadBT;
	private ImageButton storageBT;
	private ImageButton thumbnailBT;
	private ImageButton informationBT;
	private ImageButton footerBT;

	/**
	 * Message codes handled in handleMessage; msg.obj carries an Issue only for
	 * GET_ISSUE_SMALL_COVERS.
	 */
	public static final int NEED_TO_FINISH  = 0;
	public static final int GO_TO_VIEWER = 1;
	public static final int GET_ISSUE_SMALL_COVERS = 2;
	public static final int UPDATE_VIEW = 3;
	public static final int ERROR_SMALL_FILESYSTEM = 100;

	@Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallet_activity);

        myHandler = new Handler(this);	// 해당 Thread를 Main Thread(UI Thread)에 Handler에 연결하면 Handler.Callback에 handleMessage로 들어온다.

		// Must be loaded before initView, which reads issueList.size().
		issueList = IssueHandler.me().getDbList();

		// Built before initView because initView attaches it to the list view; passing myHandler
		// lets the adapter post messages back to this activity.
		wallet_adapter = new StoreWalletAdapter(this, mBtnClickListener, myHandler);
        
        // Application context used for strings, database updates and network checks.
        context = getApplicationContext();

		initView();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);//상속받은 놈들의 Configuration을 설정한다.
	    // The inflated views are new, so initView must rebind every field; this also moves the
	    // selection back to the first issue.
	    setContentView(R.layout.wallet_activity);//화면을 회전시켰으므로, 레이아웃 리소스를 다시 지정해준다.
	    initView();
	}

	private View.OnClickListener mBtnClickListener = new View.OnClickListener() 
	{
    	@Override
        public void onClick(View v) 
        {      	
    		// 현재 선택된 이슈를 반환한다.
			Issue issue = (Issue)v.getTag();
			// lastIndexOf gives the list position; 0 gets the "new" tag, and an issue not in the
			// list gives -1, which is handled like any later position.
			showSelectedIssue(issue, issueList.lastIndexOf(issue) );
        }
    };   
	
    /*
     * 미니어쳐가 없으면 다운로드 한다.
     */
    private void getIssueSmallCovers(Issue issue)
	{
		// Runs on a worker thread. For each cover, the server name is the URL's last path segment
		// and is compared, ignoring case, with the stored local name. A matching existing file
		// skips the download; a different name deletes the old file first. Example: URL
		// ".../c/12.jpg" and stored "11.jpg" delete 11.jpg, download 12.jpg and store "12.jpg".
		if (issue != null)
	    {
			Boolean bIsReturn   = false;
			
			try 
			{
				// With no "/" in the URL, lastIndexOf returns -1 and the +1 takes the whole
				// string; a null URL gives "".
				String serverFileName = issue.getLargeCoverUrl() == null ? "" : issue.getLargeCoverUrl().substring(issue.getLargeCoverUrl().lastIndexOf("/") + 1);
	            String localFileName = issue.getMyLargeCoverPath() == null ? "" : issue.getMyLargeCoverPath().substring(issue.getMyLargeCoverPath().lastIndexOf("/") + 1);
	            
				// The file has to exist and its name has to match the stored one for the download
				// to be skipped.
				if ( FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) && (serverFileName.compareToIgnoreCase(localFileName) == 0) )
				{
					bIsReturn = true;
				}
				else if (serverFileName.compareToIgnoreCase(localFileName) != 0)
				{
					FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, localFileName);
				}
		        
		        if(bIsReturn == false)
		        {
		            // Get Large Cover
		        	RequestSender rs = new RequestSender();
		        	// The response body stream is passed straight to saveCoverFile, which writes
		        	// it under the cover directory.
		        	InputStream is = rs.sendRequestForDataReceive(issue.getLargeCoverUrl()).getEntity().getContent();
		            
		            if(FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, serverFileName) == true)
		            {
		            	// Only the file name is stored; showSelectedIssue adds the directory
		            	// prefix when it loads the image.
		            	issue.setMyLargeCoverPath(serverFileName);
		            	if (DEFINE.DEBUG)
		            		Log.d("<<N2G>>", "getLargeCover=>"+issue.getIssueId());
		            }
		        }
		        
				// Reset so the small-cover check starts fresh.
				bIsReturn = false;
				
				// The small cover is fetched when its file is missing or its stored name differs
				// from the server name.
				serverFileName = issue.getSmallCoverUrl() == null ? "" : issue.getSmallCoverUrl().substring(issue.getSmallCoverUrl().lastIndexOf("/") + 1);
				localFileName = issue.getMySmallCoverPath() == null ? "" : issue.getMySmallCoverPath().substring(issue.getMySmallCoverPath().lastIndexOf("/") + 1);
				if ( FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) && (serverFileName.compareToIgnoreCase(localFileName) == 0) )
				{
					bIsReturn = true;
				}
				
				if(bIsReturn == false)
		        {
		            // Get Small Cover
		        	if (serverFileName.compareToIgnoreCase(localFileName) != 0)
					{
						FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, localFileName);
					}
		            
		            RequestSender rs = new RequestSender();
		            InputStream is = rs.sendRequestForDataReceive(issue.getSmallCoverUrl()).getEntity().getContent();
		            
		            if ( FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, serverFileName) )
		            {
		            	issue.setMySmallCoverPath(serverFileName);
		            	if (DEFINE.DEBUG)
		            		Log.d("<<N2G>>", "getSmallCover=>"+issue.getIssueId());
		            }
		        }
		        
		        // DB update
		        IssueHandler.me().updateOneIssue(getApplicationContext(), issue);
			}
			catch (Exception e) 
			{
				if (DEFINE.DEBUG)
					Log.d(DEFINE.DEF_TAG, "StoreWalletActivity:getIssueSmallCovers");
			}
			finally
			{
			/*
			 *  여기서, finally를 해야 리소스를 다 받고나서 화면을 업데이트 할 수 있다.
			 */
				myHandler.sendEmptyMessage(UPDATE_VIEW);
			}
	    }
	}
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		// Null for the empty messages; only the cover-fetch case uses it.
		final Issue handlerIssue = (Issue)msg.obj;

		switch(msg.what)
		{
		case NEED_TO_FINISH:
			// Ends the 1.5-second window in which a second Back press exits.
			bExit = false;
			break;
		case GO_TO_VIEWER:
			gotoViewer();	
			break;
		case GET_ISSUE_SMALL_COVERS:
			// A new thread for each message keeps the network and file work off the main thread.
			Thread thread = new Thread(){
	    		
				public void run(){
		   
					getIssueSmallCovers(handlerIssue);
				}
			};
			thread.start();
			break;
		case UPDATE_VIEW:
			wallet_adapter.notifyDataSetChanged();
			break;
		case ERROR_SMALL_FILESYSTEM:
			showFileSystemError();
			break;
		default:
			break;
		}
		
		// Returning true tells Handler the message is consumed.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so the comparison still works after initView rebinds the fields
		// on rotation.
		if ( v.getId() == storageBT.getId() ) {

			Intent intent = new Intent(this, StorageActivity.class);
			startActivity(intent);			
		} else if ( v.getId() == thumbnailBT.getId() ) {
			
			Intent intent = new Intent(this, StoreActivity.class);
			startActivity(intent);
			finish();
		} else if ( v.getId() == informationBT.getId() ) {
			
			Intent intent = new Intent(this, InformationActivity.class);
			startActivity(intent);	
			overridePendingTransition(R.anim.up, 0);
		} else if ( v.getId() == downloadBT.getId() && currentSelectedIssue != null ) {
		
        	// Downloaded content goes through the patch check and then the viewer; otherwise the
        	// download flow starts.
        	if ( FileManager.isValidIssuePath(currentSelectedIssue.getMyContentPath()) ) {

        		checkPatch(currentSelectedIssue);
        	} else {

        		gotoDownload();
        	}
        } else if ( v.getId() == cover.getId() && currentSelectedIssue != null ) {
        	
    		// The Issue travels as an intent extra, so it has to be Serializable or Parcelable for
    		// this putExtra to compile.
    		Intent intent = new Intent(getApplicationContext(), IssueDetailActivity.class);
    		intent.putExtra("issue", currentSelectedIssue);
    		startActivity(intent);
        } else if ( v.getId() == footerBT.getId() ) {
        	
        	// Asks for one more page of issues; true means more were loaded, so the database list
        	// and the adapter are refreshed, and false shows the "no more issues" dialog.
        	if (IssueHandler.me().setPageCount(getApplicationContext(), (IssueHandler.me().getPageCount() + 1) ) ) {
        		
				IssueHandler.me().synchronizeDBList(getApplicationContext());
        		wallet_adapter.updateList();
    			wallet_adapter.notifyDataSetChanged();				
    		} else {

    			final AlertDialog dlg = new AlertDialog.Builder(this).create();
    			dlg.setTitle(context.getString(R.string.normal_information));
    			dlg.setMessage(context.getString(R.string.no_more_issues));
    			dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					dlg.dismiss();
    				}
    			});
    			dlg.show();
    		}
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// The first Back press shows a toast and schedules NEED_TO_FINISH in 1500 ms; a
				// second press before then finishes the activity.
				if(bExit == false)
				{
					Toast.makeText(this,getString(R.string.back_key_confirm),1000).show();
					myHandler.sendEmptyMessageDelayed(NEED_TO_FINISH, 1500);
					bExit = true;					
				}
				else
				{
					finish();
				}
				break;
			default:
				bRet = super.onKeyDown(keyCode, event);
				break;
			}
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
	
	@Override
	public void onResume() {

		// Rebuilds the adapter if it is missing.
		if ( wallet_adapter == null ) {
			
			wallet_adapter = new StoreWalletAdapter( this, mBtnClickListener, myHandler);
		}
		
		// Each resume keeps the selected issue (the first when none is) and refreshes only the
		// download button, so an issue downloaded elsewhere shows the "show me" state. The cover
		// and text keep whatever was shown before.
		if (issueList.size() > 0) {
			
			if (currentSelectedIssue == null) currentSelectedIssue = issueList.get(0);
			
			if(FileManager.isValidIssuePath(currentSelectedIssue.getMyContentPath()) ) {
				
				downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
				downloadBT.setImageResource(R.drawable.button_contents_txt_showme);	
			} else {
				
				downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
				downloadBT.setImageResource(R.drawable.button_contents_txt_download);	
			}
		}
		
		super.onResume();
	}
	void initView() {
		
		// Sets up the shared title bar in wallet mode before its buttons are looked up.
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_WALLET);
		
		storageBT = (ImageButton) findViewById(R.id.btn_first_left);
		storageBT.setOnClickListener(this);
		
		thumbnailBT = (ImageButton) findViewById(R.id.btn_second_right);
		thumbnailBT.setOnClickListener(this);
		
		informationBT = (ImageButton) findViewById(R.id.btn_first_right);
		informationBT.setOnClickListener(this);
		
		listView = (ListView)findViewById(R.id.list_wallet);
			
		footer = getLayoutInflater().inflate(R.layout.footer, null, false);
		// The footer is added before setAdapter, which older platform versions require for footer
		// views.
		listView.addFooterView(footer);
		
		footerBT = (ImageButton) footer.findViewById(R.id.more_issues);
		footerBT.setOnClickListener(this);
		
		listView.setAdapter(wallet_adapter);    
		
		downloadBT = (ImageButton) findViewById(R.id.button);
		downloadBT.setOnClickListener(this);		
		
		cover = (ImageView) findViewById(R.id.wallet_cover);

		title = (TextView) findViewById(R.id.title);
		description = (TextView) findViewById(R.id.description);
		new_tag = (ImageView) findViewById(R.id.new_tag);
		
		cover.setOnClickListener(this);
		title.setTypeface(DEFINE.nanum_bold_face);
		description.setTypeface(DEFINE.nanum_face);
		
		// Each call selects the first issue again, including after rotation; an empty list leaves
		// the pane unchanged.
		if ( issueList.size() > 0 ) {
			
            currentSelectedIssue = issueList.get(0);
            showSelectedIssue(currentSelectedIssue, 0);
		}
	}	
	
	private void showSelectedIssue(Issue issue, int position) {
		
        if ( issue != null ) {
        	
        	// A stored cover name is joined to the cover directory; an empty or null name shows
        	// the default cover.
        	if ( issue.getMyLargeCoverPath() != null && issue.getMyLargeCoverPath().length() > 0 ) {
        		cover.setBackgroundDrawable(BitmapDrawable.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
        	} else {
        		cover.setBackgroundResource(R.drawable.main_contents_cover_default);
        	}

            title.setText(issue.getIssueName());
            description.setText(issue.getIssueDesc());

            new_tag.setVisibility(View.GONE);
            
            // The first issue always shows a tag: the "new event" tag when the badge contains "Y",
            // otherwise "new". Later issues show the tag only for events. getEventBadge must not
            // return null here.
            if (position == 0) {

            	new_tag.setVisibility(View.VISIBLE);            	
            	if(issue.getEventBadge().contains("Y")) {
            		
            		new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new_event);
            	} else {
            		
            		new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new);
            	}
            } else {

            	if(issue.getEventBadge().contains("Y")) {
            		
            		new_tag.setVisibility(View.VISIBLE);
            		new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_event);
            	} 
            }
            
			// Blue "show me" when content is present, black "download" otherwise, the same rule
			// onResume applies.
			if(FileManager.isValidIssuePath(issue.getMyContentPath()) ) {
				
				downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
				downloadBT.setImageResource(R.drawable.button_contents_txt_showme);	
			} else {
				
				downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
				downloadBT.setImageResource(R.drawable.button_contents_txt_download);	
			}
            // Set last, so a null issue leaves the previous selection in place.
            currentSelectedIssue = issue;
        }
	}
	
	private void showFileSystemError() {
		
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.check_filesystem_size));
		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dlg.dismiss();
			}
		});
		dlg.show();    	
	}
	
	private void checkPatch(Issue issue) {
		// The dialog cannot be cancelled, so it stays until one of the three callbacks below
		// closes it.
		showProgressDialog();
		
	    PatchDownload pd = new PatchDownload(this, issue);

	    PatchDownload.OnFinishUpdateCb  callback  = new PatchDownload.OnFinishUpdateCb()
	    	    {
	    	        public void onFinishUpdate(boolean success, String patchVersion, String patchDate, String issueID)
	    	        {
	    	        	closeProgressDialog();
	    	        	// Goes through the handler so that gotoViewer runs on the main thread
	    	        	// whatever thread calls this callback.
	    	        	myHandler.sendEmptyMessage(GO_TO_VIEWER);
	    	        }
	    	    };

	    PatchDownload.OnNeedToDownloadPatchCb downloadcallback  = new PatchDownload.OnNeedToDownloadPatchCb()
	    	    {
	    	        public void onNeedToDownloadPatch(Issue issue, String patchUrl)
	    	        {
	    	        	closeProgressDialog();
	    	        	// Marks the issue and saves it before StorageActivity receives it as
	    	        	// "download_issue", the same steps gotoDownload uses.
	    	        	issue.setDownloadStopped("Y");
	    	        	IssueHandler.me().updateOneIssue(context, issue);

	    	    		Intent intent = new Intent(context, StorageActivity.class);
	    	    		intent.putExtra("download_issue", issue);
	    	    		startActivity(intent);
	    	        }
	    	    };
	    	    
	    	    
	    PatchDownload.OnDoNotUpdateCb donotUpdatecallback  = new PatchDownload.OnDoNotUpdateCb()
	    	    {
	    	        public void onDoNotNeedUpdate(Issue issue)
	    	        {
	    	        	closeProgressDialog();
	    	        	
		            	myHandler.sendEmptyMessage(GO_TO_VIEWER);
	    	        	
	    	        }
	    	    };
	    	    
	    pd.setOnFinishUpdateCb(callback);
	    pd.setOnNeedToDownloadPatchCb(downloadcallback);
	    pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
	    pd.startUpdate();
	}
	
	private void gotoViewer() {
		
		// Viewer 버전을 확인함.
		String viewerVersion = "1.0";
		// "1.0" splits into major 1 and minor 0. A lower major than the issue's required one is
		// unsupported, and the minors are compared only when the majors are equal. Both required
		// values must parse as integers or Integer.valueOf throws.
		String viewer_major_version = viewerVersion.substring(0,viewerVersion.indexOf("."));
		String viewer_minor_version = viewerVersion.substring(viewerVersion.indexOf(".")+1, viewerVersion.length());
		
		// Example: required "1" and "2" give equal majors and minor 0 < 2, so the unsupported
		// dialog shows; required "0" and "5" give 1 > 0, so the viewer starts directly.
		if(Integer.valueOf(viewer_major_version).intValue() < Integer.valueOf(currentSelectedIssue.getRequiredViewerMajorVersion()).intValue()  ||
			Integer.valueOf(viewer_major_version).intValue() == Integer.valueOf(currentSelectedIssue.getRequiredViewerMajorVersion()).intValue() &&
			Integer.valueOf(viewer_minor_version).intValue() < Integer.valueOf(currentSelectedIssue.getRequiredViewerMinorVersion()).intValue()) {

			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getString(R.string.normal_information));
			dlg.setMessage(getString(R.string.not_support_viewer));
			// The cancel button still starts the viewer; the OK button opens the market page and
			// then ends the process.
			dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Viewer 실행하기.
					DEFINE.startViewerForResult(StoreWalletActivity.this, currentSelectedIssue);
				}
			});

			dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// 스토어창으로 Viewer 설치하기
					Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					System.exit(0);
				}
			});

			dlg.show();
		} else {

			DEFINE.startViewerForResult(this, currentSelectedIssue);
		}	
	}
	
	private void gotoDownload() {
		
		// Captured in a final local so the dialog listeners below use the issue selected at click
		// time.
		final Issue issue = currentSelectedIssue;

		// 다운로드 창으로 이동
		if (NetworkStatusChecker.me().isEnabledNetwork(context)) {

			// Downloads without asking on Wi-Fi or when the mobile-network notice is off;
			// otherwise a confirmation dialog comes first.
			if (NetworkStatusChecker.me().isConnectedWifi(context) || !DEFINE.get3gNetworkNoti()) {

				// When space is short, the error dialog is shown through the
				// ERROR_SMALL_FILESYSTEM message.
				if ( FileManager.me().isAvailableFileSystem() ) { 
				
					// Wifi를 사용하는 경우의 처리(알림창 없이 다운로드)
					issue.setDownloadStopped("Y");
					IssueHandler.me().updateOneIssue(context, issue);

					Intent intent = new Intent(context, StorageActivity.class);
					intent.putExtra("download_issue", issue);
					startActivity(intent);
				} else
					myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
			} else {

				// 3G를 사용하는 경우의 처리(알림창으로 확인 후 다운로드)
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
				dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});

				dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						// Free space is checked again at confirmation time, since it may have
						// changed while the dialog was open.
						if ( FileManager.me().isAvailableFileSystem() ) { 
							
							issue.setDownloadStopped("Y");
							IssueHandler.me().updateOneIssue(context, issue);

							Intent intent = new Intent(context, StorageActivity.class);
							intent.putExtra("download_issue", issue);
							startActivity(intent);					
						} else
							myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
					}
				});

				dlg.show();
			}
		} else {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(context.getString(R.string.normal_information));
			dlg.setMessage(context.getString(R.string.cannot_download_progress));
			dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dlg.dismiss();
				}
			});
			dlg.show();
		}		
	}

	private void showProgressDialog() {
		
		pDialog = new ProgressDialog(StoreWalletActivity.this);
		pDialog.setMessage(getString(R.string.dialog_popup_waiting));
        pDialog.setCancelable(false);
        pDialog.show();
	}

	private void closeProgressDialog() {

		// Guards against calls before any dialog was created or after it is already gone.
		if((pDialog != null) && pDialog.isShowing()) {

			pDialog.dismiss();
		}
	}

	@Override
	/*
	 * Viewer로 부터 결과를 받는 함수
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is passed on to DEFINE.writeViewerResult without checking the request code.
		DEFINE.writeViewerResult(requestCode, resultCode, data);
	}
}
