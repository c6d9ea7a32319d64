package com.dravatix.library.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Keeps the issues in an SQLite table and in one shared list (getDbList) ordered by issue_order,
 * 1 (the newest) first. The database is opened on the Context of each call and closed again.
 * Every method that touches the database or the list holds this object's lock.
 */
public class IssueHandler{
	private static IssueHandler _instance;
	
	private static final String DB_NAME = "issues.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "issue";
	
	/** One column per Issue field, in the order of getValues/setValues, issue_order last. */
	private static final String[] COLUMNS = {
		"issue_id", "issue_name", "issue_desc", "publish_year", "publish_month", "status",
		"event_badge", "charged_item", "content_url", "content_version_name",
		"content_major_version", "content_minor_version", "required_viewer_version_name",
		"required_viewer_major_version", "required_viewer_minor_version", "large_cover_url",
		"small_cover_url", "preview_url1", "preview_url2", "preview_url3", "download_stopped",
		"remember_last_view", "my_content_path", "my_small_cover_path", "my_large_cover_path",
		"issue_order"
	};
	
	/** The list every screen holds: refilled in place, never replaced. */
	private final ArrayList<Issue> dbList = new ArrayList<Issue>();
	
	/** The last page fetched that brought issues. */
	private int pageCount = 0;
	
	public static synchronized IssueHandler me(){
		if(_instance == null){
			_instance = new IssueHandler();
		}
		return _instance;
	}
	
	private IssueHandler(){
	}
	
	public synchronized ArrayList<Issue> getDbList(){
		return dbList;
	}
	
	public synchronized ArrayList<Issue> getDbListWithDownloadedIssues(){
		ArrayList<Issue> list = new ArrayList<Issue>();
		for(Issue issue : dbList){
			if(FileManager.isValidIssuePath(issue.getMyContentPath())){
				list.add(issue);
			}
		}
		return list;
	}
	
	public synchronized int getPageCount(){
		return pageCount;
	}
	
	/**
	 * Reloads the shared list from the database, ordered by issue_order. A failed read leaves
	 * the list as it was.
	 */
	public synchronized void synchronizeDBList(Context context){
		ArrayList<Issue> list = new ArrayList<Issue>();
		IssueDBHelper helper = new IssueDBHelper(context);
		Cursor cursor = null;
		try{
			cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "issue_order ASC");
			while(cursor.moveToNext()){
				list.add(readIssue(cursor));
			}
		}catch(Exception e){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "IssueHandler:synchronizeDBList");
			}
			e.printStackTrace();
			return;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			helper.close();
		}
		dbList.clear();
		dbList.addAll(list);
	}
	
	/**
	 * Fetches that page of the server's issue list and stores its issues, keeping what this
	 * device holds of an issue already stored. False when the page brings no issue. The shared
	 * list is not reloaded: callers call synchronizeDBList.
	 */
	public boolean setPageCount(Context context, int page){
		InputStream is = new RequestSender().sendRequest(XMLMaker.me().RequestIssueList(page));
		ArrayList<Issue> pageList = JSONParser.me().parseIssueList(is);
		if(pageList.isEmpty()){
			return false;
		}
		
		synchronized(this){
			IssueDBHelper helper = new IssueDBHelper(context);
			try{
				SQLiteDatabase db = helper.getWritableDatabase();
				db.beginTransaction();
				try{
					for(Issue issue : pageList){
						Issue stored = findStoredIssue(db, issue.getIssueId());
						if(stored != null){
							keepLocalFields(stored, issue);
						}
						db.replace(TABLE, null, getContentValues(issue));
					}
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
				}
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "IssueHandler:setPageCount-"+page);
				}
				e.printStackTrace();
				return false;
			}finally{
				helper.close();
			}
			pageCount = page;
		}
		return true;
	}
	
	/**
	 * Saves the issue and copies it into the shared list's issue of the same id, since callers
	 * often hold a copy (an Intent extra).
	 */
	public synchronized void updateOneIssue(Context context, Issue issue){
		ArrayList<Issue> issues = new ArrayList<Issue>();
		issues.add(issue);
		saveIssues(context, issues);
	}
	
	public synchronized void updateManyIssues(Context context, ArrayList<Issue> issues){
		if(issues == null){
			return;
		}
		saveIssues(context, new ArrayList<Issue>(issues));
	}
	
	/**
	 * Removes each issue's downloaded content and clears its content path.
	 */
	public synchronized void deleteManyIssues(Context context, ArrayList<Issue> issues){
		if(issues == null){
			return;
		}
		ArrayList<Issue> list = new ArrayList<Issue>(issues);
		for(Issue issue : list){
			if(issue != null && issue.getMyContentPath() != null && issue.getMyContentPath().length() > 0){
				FileManager.me().deleteDirectory(issue.getMyContentPath());
				issue.setMyContentPath("");
			}
		}
		saveIssues(context, list);
	}
	
	/**
	 * The viewer's result: remembers the last page viewed, then sends the view log.
	 */
	public void setResultIssueView(Context context, String issueId, String pageName, int pageCount){
		synchronized(this){
			Issue issue = findListIssue(issueId);
			if(issue == null && issueId != null && context != null){
				IssueDBHelper helper = new IssueDBHelper(context);
				try{
					issue = findStoredIssue(helper.getReadableDatabase(), issueId);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					helper.close();
				}
			}
			if(issue != null){
				issue.setRememberLastView(pageName == null ? "" : pageName);
				updateOneIssue(context, issue);
			}
		}
		new RequestSender().sendLogForIssueViewNotification(context, issueId, pageCount);
	}
	
	private void saveIssues(Context context, ArrayList<Issue> issues){
		if(context != null){
			IssueDBHelper helper = new IssueDBHelper(context);
			try{
				SQLiteDatabase db = helper.getWritableDatabase();
				db.beginTransaction();
				try{
					for(Issue issue : issues){
						if(issue != null && issue.getIssueId() != null){
							db.replace(TABLE, null, getContentValues(issue));
						}
					}
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
				}
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "IssueHandler:saveIssues");
				}
				e.printStackTrace();
			}finally{
				helper.close();
			}
		}
		
		for(Issue issue : issues){
			Issue item = findListIssue(issue == null ? null : issue.getIssueId());
			if(item != null && item != issue){
				setValues(item, getValues(issue));
				item.setIssueOrder(issue.getIssueOrder());
			}
		}
	}
	
	private Issue findListIssue(String issueId){
		if(issueId != null){
			for(Issue item : dbList){
				if(issueId.equals(item.getIssueId())){
					return item;
				}
			}
		}
		return null;
	}
	
	private Issue findStoredIssue(SQLiteDatabase db, String issueId){
		Issue issue = null;
		Cursor cursor = db.query(TABLE, COLUMNS, "issue_id = ?", new String[]{issueId}, null, null, null);
		try{
			if(cursor.moveToFirst()){
				issue = readIssue(cursor);
			}
		}finally{
			cursor.close();
		}
		return issue;
	}
	
	/**
	 * Copies into the issue fresh from the server what only this device knows of it, and, when
	 * its content is downloaded, the version of that content (the patch check asks with it).
	 */
	private void keepLocalFields(Issue stored, Issue issue){
		issue.setMyContentPath(stored.getMyContentPath());
		issue.setMySmallCoverPath(stored.getMySmallCoverPath());
		issue.setMyLargeCoverPath(stored.getMyLargeCoverPath());
		issue.setDownloadStopped(stored.getDownloadStopped());
		issue.setRememberLastView(stored.getRememberLastView());
		if(FileManager.isValidIssuePath(stored.getMyContentPath())){
			issue.setContentVersionName(stored.getContentVersionName());
			issue.setContentMajorVersion(stored.getContentMajorVersion());
			issue.setContentMinorVersion(stored.getContentMinorVersion());
		}
	}
	
	private Issue readIssue(Cursor cursor){
		Issue issue = new Issue();
		String[] values = new String[COLUMNS.length - 1];
		for(int i = 0; i < values.length; i++){
			values[i] = cursor.getString(i);
		}
		setValues(issue, values);
		issue.setIssueOrder(cursor.getInt(COLUMNS.length - 1));
		return issue;
	}
	
	private ContentValues getContentValues(Issue issue){
		ContentValues cv = new ContentValues();
		String[] values = getValues(issue);
		for(int i = 0; i < values.length; i++){
			cv.put(COLUMNS[i], values[i]);
		}
		cv.put(COLUMNS[COLUMNS.length - 1], issue.getIssueOrder());
		return cv;
	}
	
	private String[] getValues(Issue issue){
		return new String[]{
			issue.getIssueId(), issue.getIssueName(), issue.getIssueDesc(), issue.getPublishYear(),
			issue.getPublishMonth(), issue.getStatus(), issue.getEventBadge(), issue.getChargedItem(),
			issue.getContentUrl(), issue.getContentVersionName(), issue.getContentMajorVersion(),
			issue.getContentMinorVersion(), issue.getRequiredViewerVersionName(),
			issue.getRequiredViewerMajorVersion(), issue.getRequiredViewerMinorVersion(),
			issue.getLargeCoverUrl(), issue.getSmallCoverUrl(), issue.getPreviewUrl1(),
			issue.getPreviewUrl2(), issue.getPreviewUrl3(), issue.getDownloadStopped(),
			issue.getRememberLastView(), issue.getMyContentPath(), issue.getMySmallCoverPath(),
			issue.getMyLargeCoverPath()
		};
	}
	
	private void setValues(Issue issue, String[] v){
		issue.setIssueId(v[0]);
		issue.setIssueName(v[1]);
		issue.setIssueDesc(v[2]);
		issue.setPublishYear(v[3]);
		issue.setPublishMonth(v[4]);
		issue.setStatus(v[5]);
		issue.setEventBadge(v[6]);
		issue.setChargedItem(v[7]);
		issue.setContentUrl(v[8]);
		issue.setContentVersionName(v[9]);
		issue.setContentMajorVersion(v[10]);
		issue.setContentMinorVersion(v[11]);
		issue.setRequiredViewerVersionName(v[12]);
		issue.setRequiredViewerMajorVersion(v[13]);
		issue.setRequiredViewerMinorVersion(v[14]);
		issue.setLargeCoverUrl(v[15]);
		issue.setSmallCoverUrl(v[16]);
		issue.setPreviewUrl1(v[17]);
		issue.setPreviewUrl2(v[18]);
		issue.setPreviewUrl3(v[19]);
		issue.setDownloadStopped(v[20]);
		issue.setRememberLastView(v[21]);
		issue.setMyContentPath(v[22]);
		issue.setMySmallCoverPath(v[23]);
		issue.setMyLargeCoverPath(v[24]);
	}
	
	private static class IssueDBHelper extends SQLiteOpenHelper{
		IssueDBHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (issue_id TEXT PRIMARY KEY NOT NULL");
			for(int i = 1; i < COLUMNS.length - 1; i++){
				sql.append(", ").append(COLUMNS[i]).append(" TEXT");
			}
			sql.append(", issue_order INTEGER)");
			db.execSQL(sql.toString());
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
