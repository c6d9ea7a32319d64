/*
 * Turns JSON reply bodies into app values: issue lists, an ID string, update and patch bundles,
 * login bundles and success flags. Each public parser reads the whole stream through
 * getStringFromStream, which closes it, builds one JSONObject and treats result_code "200" as
 * success. Parse errors are caught, so callers get an empty list, an empty string, null or false,
 * or for login a partly filled bundle, instead of an exception. The public key constants double as
 * Bundle keys, so callers read results under the JSON field names.
 */
package com.dravatix.library.protocolmanager;

import android.os.Bundle;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser{
	/**
	 * Created when the class loads; the constructor is private, so me() is the only way to reach
	 * it.
	 */
	private static JSONParser _instance = new JSONParser();

	private final static String RESULT_CODE = "result_code";
	private final static String RESULT_MESSAGE = "result_message";
	private static final String RESULT_VIEWER = "viewer_type";

	private final static String ISSUE_ITEMS = "issue_items";
	private final static String UAID = "uaid";

	private static final String MEDIA_ID = "media_id";

	/* 업데이트 정보 관련 키 */
	public static final String UPDATE_INFO = "update_info";
	public static final String MEDIA_VERSION_NAME = "media_version_name";
	public static final String ALERT_TEXT = "alert_text";
	public static final String FORCE_TO_UPDATE = "force_to_update";
	public static final String MARKET_URL = "market_url";

	/*  패치 정보 관련 키 */
	private static final String PATCH_INFO = "patch_info";
	public static final String PATCH_VERSION_NAME = "content_version_name";
	public static final String PATCH_URL = "patch_url";

	public static JSONParser me(){
		return _instance;
	}

	private JSONParser(){
	}

	/**
	 * Never returns null. A null or unreadable stream, bad JSON, a missing result_code or
	 * issue_items, or a code other than "200" all yield an empty list.
	 */
	public ArrayList<Issue> parseIssueList(InputStream is){
		
		ArrayList<Issue> issueList = new ArrayList<Issue>();
		JSONObject jo;
		try {
			jo = new JSONObject(getStringFromStream(is));
			
	        String resultCode = jo.getString(RESULT_CODE);
	        
	        if(resultCode.equals("200"))
	        {
	        	JSONArray issueArray = jo.getJSONArray(ISSUE_ITEMS);
				
				
				// Each issue is added only after all its fields are read. A missing key or a
				// non-numeric issue_order throws, which skips that issue only, so the issues
				// before and after it are still returned.
				for(int i = 0; i < issueArray.length(); i++)
				{
					try {
						Issue issue = new Issue();	
					
						issue.setIssueId(issueArray.getJSONObject(i).getString("issue_id"));
						issue.setIssueName(issueArray.getJSONObject(i).getString("issue_name"));
						issue.setIssueDesc(issueArray.getJSONObject(i).getString("issue_desc"));
					
						issue.setPublishYear(issueArray.getJSONObject(i).getString("publish_year"));
						issue.setPublishMonth(issueArray.getJSONObject(i).getString("publish_month"));
						issue.setStatus(issueArray.getJSONObject(i).getString("status"));
						issue.setEventBadge(issueArray.getJSONObject(i).getString("event_badge"));
						issue.setChargedItem(issueArray.getJSONObject(i).getString("charged_item"));
						issue.setContentUrl(issueArray.getJSONObject(i).getString("content_url"));
						issue.setContentVersionName(issueArray.getJSONObject(i).getString("content_version_name"));
						issue.setContentMajorVersion(issueArray.getJSONObject(i).getString("content_major_version"));
						issue.setContentMinorVersion(issueArray.getJSONObject(i).getString("content_minor_version"));
						issue.setRequiredViewerVersionName(issueArray.getJSONObject(i).getString("required_viewer_version_name"));
						issue.setRequiredViewerMajorVersion(issueArray.getJSONObject(i).getString("required_viewer_major_version"));
						issue.setRequiredViewerMinorVersion(issueArray.getJSONObject(i).getString("required_viewer_minor_version"));
						issue.setLargeCoverUrl(issueArray.getJSONObject(i).getString("large_cover_url"));
						issue.setSmallCoverUrl(issueArray.getJSONObject(i).getString("small_cover_url"));
						issue.setPreviewUrl1(issueArray.getJSONObject(i).getString("preview_url1"));
						issue.setPreviewUrl2(issueArray.getJSONObject(i).getString("preview_url2"));
						issue.setPreviewUrl3(issueArray.getJSONObject(i).getString("preview_url3"));
						issue.setDownloadStopped("N");
						issue.setRememberLastView("");
						String order = issueArray.getJSONObject(i).getString("issue_order");
						issue.setIssueOrder(Integer.parseInt(order));
					
						issueList.add(issue);
					} catch (Exception e) {
						if(DEFINE.DEBUG){
							Log.d(DEFINE.DEF_TAG, "JSONParser:ParseIssueList-"+i);
						}
					}
				}	        	
	        }else{	        	
	        	if(DEFINE.DEBUG){
					// A non-200 reply without result_message throws here, and the outer catch
					// still returns the empty list.
					Log.d(DEFINE.DEF_TAG, "JSONParser:ParseIssueList-ResultCode=>"+resultCode+" ResultMessage=>"+jo.getString(RESULT_MESSAGE));
				}	        	
	        }
		} catch (Exception e) {
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "JSONParser:ParseIssueList");
			}
			e.printStackTrace();
		}

		return issueList;
	}

	/**
	 * Returns the uaid field on "200". Any other code, a missing key or a read failure leaves the
	 * empty string, so an empty result means failure and the result is never null.
	 */
	public String parseRequestUAID(InputStream is){
		
		String uaid = "";
		
		JSONObject jo;
		
		try {			
			jo = new JSONObject(getStringFromStream(is));
			
	        String resultCode = jo.getString(RESULT_CODE);
	        
	        if(resultCode.equals("200")){
	        	uaid = jo.getString(UAID);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "JSONParser:parseRequestUAID");
			}
		}        
		return uaid;
	}
	
	/**
	 * 미디어 버전, 알림 문구, 강제 업데이트 여부, 마켓 URL 등의 업데이트 정보를 반환함
	 */
	public Bundle parseMediaVersionInfo(InputStream is){
		
		Bundle returnBundle = null;
		JSONObject jo;
		
		// Logged outside the DEFINE.DEBUG check, and it prints the stream object, not its content.
		Log.d(DEFINE.DEF_TAG, "parseMediaVersionInfo=>"+is);
		
		try{
			jo = new JSONObject(getStringFromStream(is));
			String resultCode = jo.getString(RESULT_CODE);
			// Returns null unless the code is 200 and update_info is present with all its keys.
			if(resultCode.equals("200")){
				if(jo.has(JSONParser.UPDATE_INFO)){
					JSONObject updateinfo = jo.getJSONObject(JSONParser.UPDATE_INFO); 
					if(updateinfo != null){
						returnBundle = new Bundle();
						// A missing key throws after the bundle exists, and the catch sets it back
						// to null so no partly filled bundle is returned.
						returnBundle.putString(JSONParser.MEDIA_VERSION_NAME, updateinfo.getString(JSONParser.MEDIA_VERSION_NAME));
						returnBundle.putString(JSONParser.ALERT_TEXT, updateinfo.getString(JSONParser.ALERT_TEXT));
						returnBundle.putString(JSONParser.FORCE_TO_UPDATE, updateinfo.getString(JSONParser.FORCE_TO_UPDATE));
						returnBundle.putString(JSONParser.MARKET_URL, updateinfo.getString(JSONParser.MARKET_URL));
					}
				}
			}	
		}catch(Exception e){
			e.printStackTrace();			
			returnBundle = null;
		}				
		return returnBundle;
	}
	
	//Patch
	/**
	 * 매거진 패치 URL 정보 반환
	 */
	public Bundle parsePatchInfo(InputStream is){
		
		// Returns content_version_name, patch_url and force_to_update under those key names, or
		// null when the code isn't "200", patch_info is absent, or any of the three keys is
		// missing.
		Bundle returnBundle = null;
		JSONObject jo;
		try{
			jo = new JSONObject(getStringFromStream(is));
			String resultCode = jo.getString(RESULT_CODE);
			if(resultCode.equals("200")){
				if(jo.has(JSONParser.PATCH_INFO)){
					JSONObject updateinfo = jo.getJSONObject(JSONParser.PATCH_INFO);
					if(updateinfo != null){
						returnBundle = new Bundle();
						returnBundle.putString(JSONParser.PATCH_VERSION_NAME, updateinfo.getString(JSONParser.PATCH_VERSION_NAME));
						returnBundle.putString(JSONParser.PATCH_URL, updateinfo.getString(JSONParser.PATCH_URL));
						returnBundle.putString(JSONParser.FORCE_TO_UPDATE, updateinfo.getString(JSONParser.FORCE_TO_UPDATE));
					}
				}
			}	
		}catch(Exception e){
			e.printStackTrace();			
			returnBundle = null;
		}
		return returnBundle;
	}
	//ResultCode에 따른 성공, 실패 액션을 반환함
	public boolean parseResult(InputStream is){
		
		boolean success = false;
		JSONObject jo;
		try{
			jo = new JSONObject(getStringFromStream(is));
			String resultCode = jo.getString(RESULT_CODE);
			// result_message is required even though its value is unused: a 200 reply without it
			// throws and returns false.
			String ResultMessage = jo.getString(RESULT_MESSAGE);
			if(resultCode.equals("200")){
				success = true;
			}			
		}catch(Exception e){
			e.printStackTrace();
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "JSONParser:parseResult");
			}
		}		
		return success;
	}
	
	
	@SuppressWarnings("resource")
	private String getStringFromStream (InputStream istream) throws Exception{
		StringBuffer stringBuff = new StringBuffer();
		
        BufferedReader bReader = new BufferedReader(new InputStreamReader(istream, "UTF-8"), 2048);
        String inputStr;
        
        // readLine drops line terminators, so a body of "{", "\"a\":1", "}" on three lines becomes
        // "{\"a\":1}", which parses the same.
        while((inputStr = bReader.readLine()) != null)
        {
            stringBuff.append(inputStr);
            if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "JSON:"+inputStr);
			}   
        }
        
        // Closing the reader also closes the wrapped stream, so each stream can be parsed only
        // once.
        bReader.close();
		
		return stringBuff.toString();
	}
	
	/**
	 * Null only if the stream can't be read or result_code or result_message is missing. Otherwise
	 * "result" holds whether the code is "200" and result_message is copied. On success media_id
	 * and viewer_type are added, and viewer_type is "M" when the reply omits it.
	 */
	public Bundle parseLoginResult(InputStream is)
	{
		Bundle returnBundle = null;
		JSONObject jo;
		try{
			jo = new JSONObject(getStringFromStream(is));
			String resultCode = jo.getString(RESULT_CODE);
			String message = jo.getString(RESULT_MESSAGE);
			String viewer;
			if(jo.has(RESULT_VIEWER)){
				viewer = jo.getString(RESULT_VIEWER);
			}else{
				viewer = "M";
			}
			returnBundle = new Bundle();
			returnBundle.putBoolean("result", resultCode.equals("200"));
			returnBundle.putString("result_message", message);
			if(resultCode.equals("200"))
			{
				// If media_id is missing, the throw leaves the bundle built so far in place, so it
				// is returned with result true but no media_id or viewer_type.
				returnBundle.putString(MEDIA_ID, jo.getString(MEDIA_ID));
				returnBundle.putString(RESULT_VIEWER, viewer);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnBundle;
	}
	
	//ResultCode에 따른 성공, 실패 액션을 반환함
	public boolean parsePublishResult(InputStream is){
		
		boolean success = false;
		JSONObject jo;
		try{
			jo = new JSONObject(getStringFromStream(is));
			String resultCode = jo.getString(RESULT_CODE);
			// Same check as parseResult, including the need for result_message, but nothing is
			// logged on failure.
			String ResultMessage = jo.getString(RESULT_MESSAGE);
			if(resultCode.equals("200")){
				success = true;
			}			
		}catch(Exception e){
			e.printStackTrace();
		}		
		return success;
	}
}
