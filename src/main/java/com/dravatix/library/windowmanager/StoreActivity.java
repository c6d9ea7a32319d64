/*
 * Runs the store screen: a list of issues loaded from the local database, plus a tablet-only panel
 * for the first issue, with header buttons that open other screens. Work is driven by messages
 * that myHandler delivers to handleMessage, so worker threads report back by posting codes rather
 * than touching views themselves. On a first start with an empty UAID, a gender dialog, then an
 * age dialog, lead to a UAID request and its save. Tapping an issue leads to a purchase, to a
 * patch check that ends in the viewer, or to a download in StorageActivity. Calling finish writes
 * the in-memory issue list back to the database.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.library.DEFINE;
import com.dravatix.library.ad.N2GAdHandler;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.adapter.StoreAdapter;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.sdk.AdView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Being the Handler.Callback means myHandler, built with this in onCreate, routes every message to
 * handleMessage. Being the View.OnClickListener covers the header buttons, the footer button and
 * the tablet cover and download views.
 */
public class StoreActivity extends Activity implements Handler.Callback, View.OnClickListener {

    /**
     * Message codes handled by handleMessage. Each is posted to myHandler, so it is handled on the
     * thread that created myHandler in onCreate, whichever thread posted it.
     */
    public static final int                 SEND_UAID                       = 1;
    public static final int                 SHOW_PROGRESS                   = 2;
    public static final int                 END_PROGRESS                    = 3;
    public static final int                 SEND_UAID_OK                    = 4;
    public static final int                 SAVE_UAID                       = 5;
    /**
     * msg.obj must carry the Issue. Despite the name, the handler thread fetches both the large
     * and the small cover of that issue.
     */
    public static final int                 GET_ISSUE_SMALL_COVERS          = 6;
    public static final int                 SET_ADAPTER                     = 7;
    public static final int                 UPDATE_VIEW                     = 8;
    public static final int                 UPDATE_LATEST_ISSUE_VIEW        = 9;
    
    /**
     * Sent 1500 ms after the first back press. It clears bExit, so the second back press must
     * arrive within that window.
     */
    public static final int                 NEED_TO_FINISH                  = 10;
    public static final int                 GO_TO_VIEWER                    = 11;
    public static final int                 SEND_PUBLISHING_REQUEST         = 12;
    /**
     * Posted when FileManager reports no usable file system before a download; it shows the
     * check_filesystem_size dialog.
     */
    public static final int                 ERROR_SMALL_FILESYSTEM          = 100;

    private ListView                        listView;
    /**
     * Built once, in initView or addAdapterToGrid, and then reused across layout changes. Many
     * paths call notifyDataSetChanged on it, so it must exist before any message reaches
     * UPDATE_VIEW.
     */
    private StoreAdapter  store_adapter = null;
    private Context                         context                         = null;
    /**
     * Never null after onCreate. Index 0 is treated as the latest issue by the tablet panel, the
     * publishing request and cover refreshes. The same objects are written back to the database in
     * finish.
     */
    private ArrayList<Issue>                issueList                       = null;
    private ImageButton storageBT;
    private ImageButton walletBT;
    private ImageButton informationBT;
    /**
     * Holds whatever findViewById returns, which is null when the current layout has no
     * btn_subscription view; onClick checks for that before comparing ids.
     */
    private ImageButton					subsBT;
    
    /**
     * The latest-issue views are assigned only in the tablet branch of initView when the list is
     * non-empty; otherwise cover and downloadView stay null, which onClick checks.
     */
    private ImageView cover;
    private ImageView new_tag;
    private TextView title;
    private TextView description;
    private ImageView downloadView;
    private ProgressBar waiting_cover;
    
    private ImageButton ibRequestPublishing;
    
    /**
     * Static so that gotoViewer can store the issue and the Cancel listener of its dialog can open
     * the same issue later.
     */
    static Issue viewerIssue;
    
    private Handler                         myHandler;
	/**
	 * At most one dialog is referenced at a time. showProgressDialog replaces the reference, and
	 * endProgressDialog dismisses it and nulls it, so a second end call does nothing.
	 */
	private ProgressDialog progressDialog = null;
    
    private View footer;
    private ImageButton footerBT;
    
    private View adView;
    private AdView loadingAdView;
    
	private N2GAdHandler adHandler;
    private N2GBillingHandler billingHandler;

    private GenderDialog genderDialog;
    private AgeDialog ageDialog;

	private static boolean loadingAdShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before findViewById, myHandler must exist
        // before the UAID dialogs can post SEND_UAID, and issueList must be loaded before initView
        // reads it.
        super.onCreate(savedInstanceState);

        if (DEFINE.IS_TABLET) {
        	setContentView(R.layout.store_activity_tablet);	
        } else {
        	setContentView(R.layout.store_activity_phone);
        }
        
        // The application context is used for strings, intents and database calls. Dialogs are
        // built with the activity itself, because AlertDialog needs an activity window.
        context = getApplicationContext();
        
        /* AD HANDLER EX >>> */
		FrameLayout ad = (FrameLayout) findViewById(R.id.ad);
		adHandler = new N2GAdHandler();
		adHandler.showLoadingAd(this);
		adView = adHandler.getBannerAdView(this, ad);
        /* <<< AD HANDLER EX */

        
        myHandler = new Handler(this);
        
        // Shows the dialogs only when the UAID is empty; the request itself is posted later, when
        // the age dialog is dismissed.
        this.checkUAIDAvailable();
        
        issueList = IssueHandler.me().getDbList();
        // A null database list becomes an empty list, so every later size() call works; an empty
        // list makes initView show the no_contents dialog.
        if (issueList == null) {
        	issueList = new ArrayList<Issue>();
        }
        
        /* BILLING HANDLER EX >>> */
        billingHandler = N2GBillingHandler.getInstance();
        /* <<< BILLING HANDLER EX */
        
        initView();
    }
    
    /**
     * Item indexes map to the four entries: 0 requests a monthly subscription, 1 an annual one,
     * and 2 opens the market URI. Index 3 (cancel) falls into default and does nothing.
     */
    private void showSubscriptionAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.subscription_title);
        CharSequence[] items = new CharSequence[] {
        		getString(R.string.monthly_subscription), 
        		getString(R.string.annual_subscription), 
        		getString(R.string.play_store), 
        		getString(android.R.string.cancel)
        		};
        builder.setItems(items, new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						billingHandler.requestMagazinePurchase(StoreActivity.this, DEFINE.DEF_MEDIA_ID, 
								N2GBillingHandler.Subscription.MONTHLY, new N2GBillingHandler.OnPurchaseListener() {
							@Override
							public void onSucceed() {
								Log.d("n2g", "monthly subscription - purchased");
								// On success, the adapter redraws its rows; it is null-checked
								// because the listener may fire after the adapter has gone.
								if (store_adapter != null) {
									store_adapter.notifyDataSetChanged();
								}
							}
							@Override
							public void onFailed() {
								Log.d("n2g", "monthly subscription - failed");
							}
						});
						break;
					case 1:
						billingHandler.requestMagazinePurchase(StoreActivity.this, 
								DEFINE.DEF_MEDIA_ID, N2GBillingHandler.Subscription.ANNUAL, 
								new N2GBillingHandler.OnPurchaseListener() {
							@Override
							public void onSucceed() {
								Log.d("n2g", "annual subscription - purchased");
								if (store_adapter != null) {
									store_adapter.notifyDataSetChanged();
								}
							}
							@Override
							public void onFailed() {
								Log.d("n2g", "annual subscription - failed");
							}
						});
						break;
					case 2:
						/* Open play store. */
						Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						break;
					default:
						break;
				}
			}
		});
        builder.show();
	}

    @Override
    public boolean handleMessage(Message msg) {
        // Cast before the switch and declared final so that the worker threads below can capture
        // it; for codes posted with sendEmptyMessage it is null and not used.
        final Issue handlerIssue = (Issue) msg.obj;
        switch (msg.what) {
        // The UAID request does network work, so it runs on a new thread; sendRequestUAID then
        // posts SEND_UAID_OK back to myHandler.
        case SEND_UAID:
            new Thread() { 
                @Override 
                public void run() { 
                	sendRequestUAID(); 
                } 
            }.start(); 
            break;
        case SHOW_PROGRESS:
        	this.showProgressDialog();
        	break;
        case END_PROGRESS:
        	this.endProgressDialog();
        	break;
        case SEND_UAID_OK:
            // Saving is deferred to a separate SAVE_UAID message, so it runs on the handler's
            // thread after the request thread has set DEFINE.uaid.
            myHandler.sendEmptyMessage(SAVE_UAID);
            break;
        case SAVE_UAID:
            saveUAID();
            break;
        case GET_ISSUE_SMALL_COVERS:
            new Thread() {
                @Override
                public void run() {
                	getIssueSmallCovers(handlerIssue);                    
                }
            }.start();
            break;
        case SET_ADAPTER:
        	// addAdapterToGrid runs on its own thread and ends by posting GET_ISSUE_SMALL_COVERS
        	// for issueList.get(0), so the list must not be empty when this code is sent.
        	new Thread() { 
        		@Override 
        		public void run() {
        			addAdapterToGrid();
        		}
            }.start(); 
            break;
        case UPDATE_VIEW:
        	store_adapter.notifyDataSetChanged();
        	break;
        case UPDATE_LATEST_ISSUE_VIEW:
        	updateLatestIssueCover();
        	break;
        case NEED_TO_FINISH:
        	// Disarms the double-back exit; see onKeyDown.
        	bExit = false;
        	break;
        case GO_TO_VIEWER:
        	// Dismisses any progress dialog left open before the viewer check runs; if the patch
        	// callbacks already cleared it, this call does nothing.
        	this.endProgressDialog();
    		this.gotoViewer(handlerIssue);	
        	break;
        case SEND_PUBLISHING_REQUEST:
        	sendPublishing();
        	break;
        case ERROR_SMALL_FILESYSTEM:
        	showFileSystemError();
            break;
        default:
            break;
        }
        // Returning true for every code, known or not, marks the message as handled, so Handler
        // does not pass it on to its own handleMessage.
        return true;
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// storageBT, walletBT, informationBT and footerBT are compared without null checks, so
		// those views must exist in every layout that initView inflates.
		if (id == storageBT.getId()) {
			Intent intent = new Intent(StoreActivity.this, StorageActivity.class);
			startActivity(intent);
		} else if (id == walletBT.getId()) {
			Intent intent = new Intent(StoreActivity.this, StoreWalletActivity.class);
			startActivity(intent);
			// Finishing here runs the overridden finish, which stores issueList before the wallet
			// screen takes over.
			finish();
		} else if (id == informationBT.getId()) {
			Intent intent = new Intent(StoreActivity.this, InformationActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.up, 0);
		} else if (id == footerBT.getId()) {
			// Asks IssueHandler to allow one more page; for example, a count of 2 requests 3. A
			// true result re-syncs the database list and reloads the adapter. A false result shows
			// no_more_issues and leaves the list unchanged.
			if (IssueHandler.me().setPageCount(getApplicationContext(), IssueHandler.me().getPageCount() + 1)) {
				IssueHandler.me().synchronizeDBList(getApplicationContext());
				store_adapter.updateList();
				store_adapter.notifyDataSetChanged();
			} else {
				AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.no_more_issues));
				dlg.setButton(AlertDialog.BUTTON_NEGATIVE , getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			                dlg.dismiss();
			        }
	        	});
				dlg.show();
			}
		} else if (subsBT != null && id == subsBT.getId()) {
			showSubscriptionAlert();
		} else if (cover != null && id == cover.getId()) {
			// The tag is the latest issue that initView attached to the cover.
			Issue issue = (Issue) v.getTag();
			Intent intent = new Intent(context, IssueDetailActivity.class);
			intent.putExtra("issue", issue);
			startActivity(intent);
		} else if (downloadView != null && id == downloadView.getId()) {
			Issue issue = (Issue) v.getTag();
            // Only a valid content path counts as downloaded and goes through the patch check.
            if (FileManager.isValidIssuePath(issue.getMyContentPath())) {         	
            	checkPatch(issue);
            } else {              	
            	gotoDownload(issue);
            }
		}
	}
    
    @Override
    public void onResume() {
    	// Redraws rows on every return to this screen, for example after a purchase or a download
    	// in another activity changed an issue.
    	store_adapter.notifyDataSetChanged();
    	adHandler.onResume();
		super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	adHandler.onDestroy();
    	super.onDestroy();
    }
    

    @Override
    protected void onPause() {
    	super.onPause();
    	adHandler.onPause();
    }

    
    /**
     * True from the first back press until NEED_TO_FINISH arrives 1500 ms later.
     */
    private Boolean bExit = false;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = true;
    	
    	// A back press with bExit false shows the toast, schedules the reset and arms bExit. A
    	// second press while bExit is still true calls finish. For example, presses at 0 ms and
    	// 800 ms exit, while presses at 0 ms and 2000 ms only show the toast again. All other keys
    	// go to the superclass.
    	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (!bExit) {
				Toast.makeText(StoreActivity.this, getString(R.string.back_key_confirm), 1000).show();
				myHandler.sendEmptyMessageDelayed(NEED_TO_FINISH, 1500);
				bExit = true;
			} else {
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
    	
    	return ret;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Switches to store_activity rather than the tablet or phone layout and rebuilds the
    	// views. store_adapter is kept, and a new footer is added to the new ListView.
    	setContentView(R.layout.store_activity);
    	initView();
    }
    
    @Override
    public void finish() {
    	// Persists every issue object in the list, so status, cover path and download flag changes
    	// made from this screen are saved when the activity closes through finish.
    	IssueHandler.me().updateManyIssues(context, issueList);
    	super.finish();
    }
    
    public static void setOnShowLoadingAD(boolean set) {
    	loadingAdShown = set;
    }
    
    /**
     * There are three outcomes. With no network, only the cannot_download_progress dialog is
     * shown. On a non-Wi-Fi connection with DEFINE.get3gNetworkNoti() true, a confirmation dialog
     * runs the download step only on its second button. Otherwise, the download step runs at once.
     * The download step checks free file system space, stores the issue with download-stopped "Y",
     * and hands it to StorageActivity as "download_issue"; if space is short, it posts
     * ERROR_SMALL_FILESYSTEM instead.
     */
    private void gotoDownload(final Issue issue) {
        if (NetworkStatusChecker.me().isEnabledNetwork(context)) {
			if (NetworkStatusChecker.me().isConnectedWifi(context) == false && DEFINE.get3gNetworkNoti() == true) {
				 	AlertDialog dlg = new AlertDialog.Builder(this).create();
					dlg.setTitle(context.getString(R.string.normal_information));
					dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
					dlg.setButton(getString(R.string.normal_cancel ), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
								dlg.dismiss();
						}
					});
                    dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// When space is short, this dialog stays open and the error dialog is
							// posted as well; dlg.dismiss is called only on the success path.
							if (FileManager.me().isAvailableFileSystem()) {
								issue.setDownloadStopped("Y");
								IssueHandler.me().updateOneIssue(context, issue);
								
								Intent intent = new Intent(context, StorageActivity.class); 
								intent.putExtra("download_issue", issue);
								StoreActivity.this.startActivity(intent);
								dlg.dismiss();
							} else {
								myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
							}
						}
					});
                    dlg.show();                       
			}            	
			else {
				if (FileManager.me().isAvailableFileSystem()) {
					// The flag is written to the database before StorageActivity starts, so that
					// activity reads an issue already marked "Y".
					issue.setDownloadStopped("Y");
					IssueHandler.me().updateOneIssue(context, issue);
					
					Intent intent = new Intent(context, StorageActivity.class);
                    intent.putExtra("download_issue", issue);
					startActivity(intent);					
				} else {
					myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
				}
			}
		} else {
			AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setTitle(context.getString(R.string.normal_information));
            dlg.setMessage(context.getString(R.string.cannot_download_progress));
            dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
						dlg.dismiss();
				}
			});
    		dlg.show();
		}
    }
 
    /**
     * Shows the blocking progress dialog, then lets PatchDownload choose one of three callbacks. A
     * finished update and a no-update-needed result both post GO_TO_VIEWER with the issue. A
     * needed patch sends the issue to StorageActivity instead. Each callback closes the progress
     * dialog first. The viewer launch goes through myHandler, so it runs on the handler's thread
     * whichever thread PatchDownload calls back on.
     */
    private void checkPatch(final Issue issue) {
    	this.showProgressDialog();

    	final Issue updateIssue = issue;
    	
		PatchDownload pd = new PatchDownload(this, issue); 
		
		PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			@Override
			public void onFinishUpdate(boolean success, String path, String major, String minor) {
				// 이 부분은 패치도 다운받아지고, 이미 최신 패치인 경우를 의미한다.
				endProgressDialog();

				if (DEFINE.DEBUG) {
					Log.d(DEFINE.DEF_TAG, "onFinishUpdate " + major + " . " + minor);
				}
				
				Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue);
 				myHandler.sendMessage(m);
			}	
		};
		
		// This callback uses the Issue passed in by PatchDownload, which hides the method's issue
		// parameter, and marks it like gotoDownload does before starting StorageActivity.
		PatchDownload.OnNeedToDownloadPatchCb downloadcallback = new PatchDownload.OnNeedToDownloadPatchCb() {
			@Override
			public void onNeedToDownloadPatch(Issue issue, String download_url) {
				// 이 부분은 다운로드 시작한다.
				endProgressDialog();

				if (DEFINE.DEBUG) {
					Log.d(DEFINE.DEF_TAG, "onNeedToDownloadPatch");
				}
				
				issue.setDownloadStopped("Y");
				IssueHandler.me().updateOneIssue(context, issue);
				
				Intent intent = new Intent(context, StorageActivity.class); 
				intent.putExtra("download_issue", issue);
				startActivity(intent);
			}			
		};
		
		PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			@Override
			public void onDoNotNeedUpdate(Issue issue) {
				// 이 부분은 패치도 다운받아지고, 이미 최신 패치인 경우를 의미한다.
				endProgressDialog();

				if (DEFINE.DEBUG) {
					Log.d(DEFINE.DEF_TAG, "onDoNotNeedUpdate");
				}
				
				Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue);
	 			myHandler.sendMessage(m);
			}			
		};
		
		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
		pd.startUpdate();
    }
    
    /**
     * Not cancelable, so the user cannot close it; only endProgressDialog does. Each call builds a
     * new dialog.
     */
    private void showProgressDialog() {
	    progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_popup_waiting));
		progressDialog.setCancelable(false);
		progressDialog.show();
    }
    
    private void endProgressDialog() {
    	if (progressDialog != null) {
	    	progressDialog.dismiss();
	    	progressDialog = null;
    	}
    }

    /**
     * Viewer version "1.0" splits at the dot into major "1" and minor "0". A higher major opens
     * directly whatever the minor; the minors are compared only when the majors are equal. A
     * required "1.0" or "0.5" opens directly, while a required "2.0" shows the dialog.
     * Non-numeric required versions make Integer.valueOf throw NumberFormatException.
     */
    private void gotoViewer(Issue issue) {    	
        String viewerVersion = "1.0";
        String viewer_major_version = viewerVersion.substring(0, viewerVersion.indexOf("."));
        String viewer_minor_version = viewerVersion.substring(viewerVersion.indexOf(".") + 1, viewerVersion.length());
        
        // Stored before the version check so that the Cancel button below can still reach the
        // issue after this method has returned.
        StoreActivity.viewerIssue = issue;
        
	 	if (Integer.valueOf(viewer_major_version).intValue() > Integer.valueOf(issue.getRequiredViewerMajorVersion()).intValue()
				|| Integer.valueOf(viewer_major_version).intValue() == Integer.valueOf(issue.getRequiredViewerMajorVersion()).intValue()
				&& Integer.valueOf(viewer_minor_version).intValue() >= Integer.valueOf(issue.getRequiredViewerMinorVersion()).intValue()) {		 			
	 		DEFINE.startViewerForResult(StoreActivity.this, issue);
		} else {
 			AlertDialog dlg = new AlertDialog.Builder(this).create();
 			dlg.setTitle(getString(R.string.normal_information));
 			dlg.setMessage(getString(R.string.not_support_viewer));
 			// Even on an unsupported version, Cancel still opens the viewer with the stored issue.
 			dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int whichButton)
 				{
 					DEFINE.startViewerForResult(StoreActivity.this, StoreActivity.viewerIssue);
 				}
 			});          
 			// OK opens the market URI and then ends the whole process with System.exit(0), right
 			// after startActivity returns.
 			dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int whichButton)
 				{
 					// 마켓으로 이동
 			        Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
 			        Intent it = new Intent(Intent.ACTION_VIEW, uri);
 			        startActivity(it);
 					System.exit(0);
 				}
 			});
 		    dlg.show();
		}
    }

    /**
     * Shown for ERROR_SMALL_FILESYSTEM; the only button just closes it.
     */
    private void showFileSystemError() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.check_filesystem_size));
		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dlg.dismiss();
			}
		});
        dlg.show();
    }
    
    /**
     * Only an empty UAID starts the gender and age dialogs, which end in the UAID request;
     * DEFINE.uaid must not be null here.
     */
    private void checkUAIDAvailable() {
    	if (DEFINE.uaid.length() == 0 ) {
    		OptionDialog4Gender();
    	}
    }

    /**
     * Called from onCreate and from onConfigurationChanged. The adapter is created only if none
     * exists yet. The tablet panel is filled from issueList.get(0) only on tablets with at least
     * one issue. An empty list, on any device, shows no_contents instead. A phone with issues runs
     * neither branch.
     */
    private void initView() {
    	DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_STORE);
    	if (store_adapter == null) {
    		store_adapter = new StoreAdapter(StoreActivity.this, mBtnClickListener, mImgClickListener, mRequestClickListener, myHandler);
    	}
        listView = (ListView) findViewById(R.id.list);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(getResources().getDrawable(R.drawable.main_newbooks_line));

        footer = getLayoutInflater().inflate(R.layout.footer, null, false);
        // The footer is added before setAdapter because, before Android 4.4, ListView rejects
        // footers added after an adapter is set.
        listView.addFooterView(footer);
        footerBT = (ImageButton) footer.findViewById(R.id.more_issues);
        footerBT.setOnClickListener(this);
        
        listView.setAdapter(store_adapter);
        
        storageBT = (ImageButton) findViewById(R.id.btn_first_left);
        storageBT.setOnClickListener(this);
        subsBT = (ImageButton) findViewById(R.id.btn_subscription);
        // When subscriptions are off, the button keeps its layout visibility and gets no listener,
        // so its clicks never reach onClick.
        if (DEFINE.DEF_HAS_SUBSCRIPTION) {
        	subsBT.setVisibility(View.VISIBLE);
        	subsBT.setOnClickListener(this);
        	
        	findViewById(R.id.seperator_subs).setVisibility(View.VISIBLE);
        }
        
        walletBT = (ImageButton) findViewById(R.id.btn_second_right);
        walletBT.setOnClickListener(this);
			
        informationBT = (ImageButton) findViewById(R.id.btn_first_right);
        informationBT.setOnClickListener(this);

        if (DEFINE.IS_TABLET && issueList.size() > 0) {
        	// 최신 이슈 
        	Issue issue = issueList.get(0);
        	this.cover = (ImageView)findViewById(R.id.iv_lastest_cover);
        	// If the stored large cover path matches the cover URL, the cached file is decoded at
        	// once. Otherwise a download is posted, and updateLatestIssueCover sets the image
        	// after GET_ISSUE_SMALL_COVERS finishes.
        	if (FileManager.isEqualCoverPath(issue.getLargeCoverUrl(), issue.getMyLargeCoverPath())) { 
         		cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
         	} else {
         		Message msg = Message.obtain(myHandler, GET_ISSUE_SMALL_COVERS, issueList.get(0));
         		myHandler.sendMessage(msg); 			
         	}
     		cover.setOnClickListener(this);
     		cover.setTag(issue);
     		
     		// Hidden right away, even when the cover is still being fetched.
     		findViewById(R.id.progress_lastest_cover).setVisibility(View.GONE);
     		
     		new_tag = (ImageView)findViewById(R.id.iv_lastest_clip);
     		// Any event badge containing "Y" gets the event tag; every other value gets the plain
     		// new tag.
     		if (issue.getEventBadge().contains("Y")) {
				new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new_event);
			} else {
				new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new);
			}
     		
     		title = (TextView) findViewById(R.id.tv_lastest_title);
     		title.setText(issue.getIssueName());
     		title.setTypeface(DEFINE.nanum_bold_face);
     		description = (TextView) findViewById(R.id.tv_lastest_content);
     		description.setText(issue.getIssueDesc());
     		description.setTypeface(DEFINE.nanum_face);
     		
     		downloadView = (ImageButton) findViewById(R.id.ib_lastest_download);
     		if (FileManager.isValidIssuePath(issue.getMyContentPath())) {
     			downloadView.setImageResource(R.drawable.button_contents_txt_showme);
     			downloadView.setBackgroundResource(R.drawable.button_normal_blue_round);
 			} else {
 				downloadView.setImageResource(R.drawable.button_contents_txt_download);
 				downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
 			}
     		downloadView.setOnClickListener(this);
     		downloadView.setTag(issue);
        } else if (issueList.size() == 0) {
        	AlertDialog dlg = new AlertDialog.Builder(this).create();
    		dlg.setTitle(context.getString(R.string.normal_information));
    		dlg.setMessage(context.getString(R.string.no_contents));
    		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton)
    			{
    					dlg.dismiss();
    			}
    		});
    		dlg.show();
        }
    }
    
    /**
     * Starts the first-run chain: this dialog cannot be cancelled, and its dismissal opens the age
     * dialog. The age dialog's dismissal in turn posts SEND_UAID.
     */
    private void OptionDialog4Gender() {
    	genderDialog = GenderDialog.build(this);
    	genderDialog.setCancelable(false);
    	genderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				OptionDialog4Age();
			}
		});
    	
    	genderDialog.show();
    }
    
    private void OptionDialog4Age() {
    	ageDialog = AgeDialog.build(this);
    	ageDialog.setCancelable(false);
    	ageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				myHandler.sendEmptyMessage(SEND_UAID);
			}
		});
    	
    	ageDialog.show();
    }

    /**
     * Always acts on issueList.get(0), whichever row was tapped, and does nothing on an empty
     * list. Only status "CF" asks for confirmation and sends the request; any other status shows
     * already_published.
     */
    private View.OnClickListener mRequestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (issueList.size() > 0) {
        		Issue issue = issueList.get(0);
        		if (issue.getStatus().equals("CF")) {
            		requestPublishing();       			
        		} else {
        			// 게재 요청 완료
        			AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
        			dlg.setTitle(getString(R.string.request_publish_title));
        			dlg.setMessage(context.getString(R.string.already_published));
        			dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton)
        				{
        						dlg.dismiss();
        				}
        			});
        			dlg.show();
        		}
        	}
        }
    };
    
    /**
     * A row without an issue tag shows no_magazine. A purchase is requested only when
     * DEF_CHECK_APP is false, the item is charged "Y", and neither the issue nor the whole media
     * has been bought. For example, a charged issue with the media subscription already bought
     * goes straight to content. Downloaded content goes through checkPatch; anything else goes
     * through gotoDownload.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
    		Issue issue = (Issue) v.getTag();
    		if (issue == null) {
    			AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
    			dlg.setTitle(getString(R.string.normal_information));
    			dlg.setMessage(getString(R.string.no_magazine));
    			dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    						dlg.dismiss();
    				}
    			});
    			dlg.show();
    			return;
    		}
    		if (DEFINE.DEF_CHECK_APP == false && "Y".equals(issue.getChargedItem()) &&
    				billingHandler.isIssuePurchased(StoreActivity.this, issue.getIssueId()) == false &&
    				billingHandler.isMediaPurchased(StoreActivity.this, DEFINE.DEF_MEDIA_ID) == false) {
    			/* BILLING HANDLER EX >>> */
    			billingHandler.requestMagazinePurchase(StoreActivity.this, issue.getIssueId(),  
    					new N2GBillingHandler.OnPurchaseListener() {
    				// A successful purchase redraws the rows; a failure leaves them unchanged.
    				public void onSucceed() {
    					store_adapter.notifyDataSetChanged();
    				}
    				public void onFailed() {
    				}
    			});
    			/* <<< BILLING HANDLER EX */
            } else if (FileManager.isValidIssuePath(issue.getMyContentPath())) {
            	checkPatch(issue);            	            	            
            } else {
            	gotoDownload(issue);
			}
    		
        }
    };

    /**
     * Opens the detail screen for the issue tagged on the tapped image.
     */
    private View.OnClickListener mImgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
    		Issue issue = (Issue) v.getTag();
    		Intent intent = new Intent(context, IssueDetailActivity.class);
    		intent.putExtra("issue", issue);
    		startActivity(intent);
        }
    };

    /**
     * Runs on a worker thread. The UAID from the JSON reply is stored only when a stream comes
     * back, yet SEND_UAID_OK is posted either way, so a null stream saves the UAID unchanged. An
     * exception skips the post and returns false.
     */
    private boolean sendRequestUAID() {
    	boolean success = true;
    	
    	try {
    		RequestSender rs = new RequestSender();
			if (DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, XMLMaker.me().RequestUAID());
	        }
			InputStream is = rs.sendRequest(XMLMaker.me().RequestUAID());
			if (is != null) { 
			    DEFINE.uaid = JSONParser.me().parseRequestUAID(is);
			}
	
	 		myHandler.sendEmptyMessage(SEND_UAID_OK);
		} catch (Exception e) {
			if (DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, "StoreActivity:sendRequestUAID");
			}
			e.printStackTrace();
			success = false;
		}
		
		return success;
    }    

    private void saveUAID() {
        // Runs on the handler's thread via SAVE_UAID, after sendRequestUAID has set DEFINE.uaid.
        DEFINE.writeUserInformationValue();
    }
   
    /**
     * Reuses or creates the adapter, attaches it to the list, then requests covers for
     * issueList.get(0), so the list must not be empty here.
     */
    private void addAdapterToGrid() {
    	if (store_adapter == null) {
    		store_adapter = new StoreAdapter(StoreActivity.this, mBtnClickListener, mImgClickListener, mRequestClickListener, myHandler);
    	}
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(store_adapter);
        
        Message msg = Message.obtain(myHandler, GET_ISSUE_SMALL_COVERS, issueList.get(0));
        myHandler.sendMessage(msg); 
    }
    
    /**
     * Runs on a worker thread and handles the large cover, then the small one, in the same way.
     * Each compares the file name after the last "/" of the URL with the stored local name,
     * ignoring case, and downloads when the file is missing from the cover directory or the names
     * differ. A null URL or path counts as an empty name. A successful save records the new name,
     * and the issue is then written to the database.
     */
    private void getIssueSmallCovers(Issue issue) {
		if (issue == null) return;

		try {
			String serverFileName = "";
			String localFileName = "";
			RequestSender sender = null;
            InputStream is = null;
			
			/* Check Tablet Cover */
			serverFileName = (issue.getLargeCoverUrl() != null)?issue.getLargeCoverUrl().substring(issue.getLargeCoverUrl().lastIndexOf("/") + 1):"";
			localFileName = (issue.getMyLargeCoverPath() != null)?issue.getMyLargeCoverPath().substring(issue.getMyLargeCoverPath().lastIndexOf("/") + 1):"";
			// A name mismatch first deletes the old local file; a missing file whose name matches
			// is fetched again with no delete. For example, a URL ending "/a.jpg" with local
			// "b.jpg" deletes b.jpg, saves a.jpg and records "a.jpg".
			if ( !FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) || serverFileName.compareToIgnoreCase(localFileName) != 0) {
				if (serverFileName.compareToIgnoreCase(localFileName) != 0) {
					FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, localFileName); 		
				}
				
				sender = new RequestSender();
				is = sender.sendRequestForDataReceive(issue.getLargeCoverUrl()).getEntity().getContent();
				if (FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, serverFileName)) {
					issue.setMyLargeCoverPath(serverFileName);
				}
			}

			/* Check Phone Cover */
			serverFileName = (issue.getSmallCoverUrl() != null)?issue.getSmallCoverUrl().substring(issue.getSmallCoverUrl().lastIndexOf("/") + 1):""; 
			localFileName = (issue.getMySmallCoverPath() != null)?issue.getMySmallCoverPath().substring(issue.getMySmallCoverPath().lastIndexOf("/") + 1):"";
			if ( !FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) || serverFileName.compareToIgnoreCase(localFileName) != 0) {
				if (serverFileName.compareToIgnoreCase(localFileName) != 0) {
					FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, localFileName); 		
				}
				
				sender = new RequestSender();
				is = sender.sendRequestForDataReceive(issue.getSmallCoverUrl()).getEntity().getContent();
				if (FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, serverFileName)) {
					issue.setMySmallCoverPath(serverFileName);
				}
			}
			
			IssueHandler.me().updateOneIssue(getApplicationContext(), issue);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs after success or failure, so the row's progress bar always
			// stops and a refresh is always posted when the list is non-empty.
			store_adapter.stopProgressBar(issue.getIssueId());

			if (this.issueList.size() > 0) {
				// An identity check: only the very object held at index 0 also refreshes the
				// tablet panel.
				if (this.issueList.get(0) == issue) {
					myHandler.sendEmptyMessage(UPDATE_LATEST_ISSUE_VIEW);
					myHandler.sendEmptyMessage(UPDATE_VIEW);
				} else {
					myHandler.sendEmptyMessage(UPDATE_VIEW);
				}
			}
		} 
	}

    /**
     * Runs only on tablets and reads the cover view set by initView. It leaves the image unchanged
     * when the large cover path is null or empty, or when the path contains neither ".jpg" nor
     * ".png".
     */
    private void updateLatestIssueCover() {
    	if (!DEFINE.IS_TABLET) return;
    	Issue issue = issueList.get(0);
    	if (issue.getMyLargeCoverPath() == null || issue.getMyLargeCoverPath().length() <= 0) return;
    	if (issue.getMyLargeCoverPath().contains(".jpg") || issue.getMyLargeCoverPath().contains(".png")) {
    		cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The viewer is started for a result, so its result is handed to DEFINE.writeViewerResult
    	// here.
    	DEFINE.writeViewerResult(requestCode, resultCode, data);
    }
    /**
     * 출간 의뢰를 합니다.
     */
	private void requestPublishing() {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.request_publish_title));
		dlg.setMessage(context.getString(R.string.request_publish_body));
		dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
					dlg.dismiss();
			}
		});
		dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{

				// 게재 요청 발송
				myHandler.sendEmptyMessage(SHOW_PROGRESS);
				myHandler.sendEmptyMessage(SEND_PUBLISHING_REQUEST);
			}
		});
		dlg.show();
	}
    
	/**
	 * Called from handleMessage. END_PROGRESS is sent on both outcomes.
	 */
	private void sendPublishing() {
		// The request runs on its own thread; the outcome is shown back on the UI thread.
		new Thread() {
			@Override
			public void run() {
				RequestSender rs = new RequestSender();
				// Sends the request for the first issue's id and parses the JSON reply on the
				// worker thread, so the network wait does not block the screen.
				InputStream is = rs.sendLoginRequest(XMLMaker.me().RequestPublish(issueList.get(0).getIssueId()));
				final boolean result = JSONParser.me().parsePublishResult(is);
				runOnUiThread(new Runnable() {
					public void run() {
						// On success, the first issue's status becomes "OK" and is saved, so
						// mRequestClickListener will later show already_published instead of
						// sending again.
						if (result) {
							store_adapter.notifyDataSetChanged();
							Issue issue = issueList.get(0);
							issue.setStatus("OK");
							IssueHandler.me().updateOneIssue(context, issue);
			
							// 게재 요청 완료
							AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
							dlg.setTitle(getString(R.string.request_publish_title));
							dlg.setMessage(getString(R.string.request_publish_ok));
							dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
										dlg.dismiss();
								}
							});
							dlg.show();
						} else {
							// 재시도 요청
							AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
							dlg.setTitle(getString(R.string.request_publish_title));
							dlg.setMessage(getString(R.string.request_publish_again));
							dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
										dlg.dismiss();
								}
							});
							dlg.show();
						}
						// Posted after either outcome dialog, so the progress dialog closes
						// whether the request succeeded or not.
						myHandler.sendEmptyMessage(END_PROGRESS);
					}
				});
			}
		}.start();
	}  
}
