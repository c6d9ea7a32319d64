/*
 * Sends XML requests by HTTP POST and fetches files by HTTP GET, using one DefaultHttpClient that
 * each method creates on first need in httpClient and then reuses. The three POST methods return
 * the response body stream only for status 200 and null otherwise, while the GET methods return
 * the raw response or a content length. Each log sender builds an XML body through XMLMaker,
 * appends the text FileManager reads back from that type's log file, and posts it through
 * sendRequest. When JSONParser.parseResult reports failure, the sender saves the combined text
 * again so a later send retries it.
 */
package com.dravatix.library.networkmanager;

import android.content.Context;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestSender{
	/**
	 * Target of sendRequest(String); sendRequest(String, String) overwrites it, so every later
	 * call, including the log senders, posts to the last URL passed there.
	 */
	private String connectURL = DEFINE.DEF_REQUEST_URL;
	/**
	 * Used by both sendLoginRequest and sendCheckListRequest.
	 */
	private String connectLoginURL = DEFINE.DEF_LOGIN_REQUEST_URL;
	
	
	/**
	 * Null until the first request, and again after stopRequest, so the next call builds a fresh
	 * client.
	 */
	private HttpClient httpClient = null;
	
	
	/**
	 * Each notification type has its own file under DEFINE.DEF_MAGAZINE_DIRECTORY for bodies whose
	 * send failed, so retried entries go out under their own header.
	 */
	private String DOWNLOAD_LOG_FILENAME = "dlog.txt";
	private String PATCH_LOG_FILENAME = "plog.txt";
	private String MEDIA_LAUNCH_LOG_FILENAME = "llog.txt";
	private String ISSUE_VIEW_LOG_FILENAME = "vlog.txt";
	
	public RequestSender(){
	}

	/**
	 * Posts xmlBody as UTF-8 text/xml to connectURL. Returns null when xmlBody or connectURL is
	 * null, when the status is anything but 200, or when any exception is thrown. JSONParser's
	 * parsers close the returned stream after reading it.
	 */
	public InputStream sendRequest(String xmlBody){
		InputStream is = null;
		if(xmlBody != null && connectURL != null){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, xmlBody);
			}	
			try{
				if(httpClient == null)
				{
					httpClient = new DefaultHttpClient();
				}

				// Parameters are rebuilt on every call and set on the request itself: a 5 s
				// connect timeout and a 1024-byte socket buffer.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpConnectionParams.setSocketBufferSize(httpParameters, 1024);
	
				StringEntity requestEntity = new StringEntity(xmlBody, "UTF-8");
				requestEntity.setContentType("text/xml");
				HttpPost request = new HttpPost(connectURL);
	
				request.setParams(httpParameters);
				request.setEntity(requestEntity);

				HttpResponse httpResponse = httpClient.execute(request);
				// A 404 or 500 leaves is null, so parseResult later reads no body and reports
				// failure.
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity  httpEntity  = httpResponse.getEntity();
					is = httpEntity.getContent();
				}
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequest-"+connectURL);
				}
				is = null;
				e.printStackTrace();
			}
		}
		return is;
	}
	
	
	/**
	 * Same flow as sendRequest, but it posts to connectLoginURL.
	 */
	public InputStream sendLoginRequest(String xmlBody){
		InputStream is = null;
		if(xmlBody != null && connectLoginURL != null){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, xmlBody);
			}			
			try{
				if(httpClient == null)
				{
					httpClient = new DefaultHttpClient();
				}

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpConnectionParams.setSocketBufferSize(httpParameters, 1024);
	
				StringEntity requestEntity = new StringEntity(xmlBody, "UTF-8");
				requestEntity.setContentType("text/xml");
				HttpPost request = new HttpPost(connectLoginURL);
	
				request.setParams(httpParameters);
				request.setEntity(requestEntity);

				HttpResponse httpResponse = httpClient.execute(request);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity  httpEntity  = httpResponse.getEntity();
					is = httpEntity.getContent();
				}
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "RequestSender:sendLoginRequest-"+connectLoginURL);
				}
				is = null;
				e.printStackTrace();
			}
		}
		return is;
	}	
	

	/**
	 * Posts to the same URL as sendLoginRequest, so the two differ only in the tag logged on
	 * failure.
	 */
	public InputStream sendCheckListRequest(String xmlBody){
		InputStream is = null;
		if(xmlBody != null && connectLoginURL != null){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, xmlBody);
			}			
			try{
				if(httpClient == null)
				{
					httpClient = new DefaultHttpClient();
				}

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpConnectionParams.setSocketBufferSize(httpParameters, 1024);
	
				StringEntity requestEntity = new StringEntity(xmlBody, "UTF-8");
				requestEntity.setContentType("text/xml");
				HttpPost request = new HttpPost(connectLoginURL);
	
				request.setParams(httpParameters);
				request.setEntity(requestEntity);

				HttpResponse httpResponse = httpClient.execute(request);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity  httpEntity  = httpResponse.getEntity();
					is = httpEntity.getContent();
				}
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "RequestSender:sendCheckListRequest-"+connectLoginURL);
				}
				is = null;
				e.printStackTrace();
			}
		}
		return is;
	}	
	
	/**
	 * Sets only the connect timeout and returns the whole response whatever its status, so the
	 * caller checks the code and reads the entity. Returns null for a null url or any exception.
	 */
	public HttpResponse sendRequestForDataReceive(String url){
		HttpResponse httpResponse = null; 
		if(url != null){
			try{
				if(httpClient == null)
				{
					httpClient = new DefaultHttpClient();
				}
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpGet request = new HttpGet(url);

				request.setParams(httpParameters);
				
				httpResponse = httpClient.execute(request);
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequestForDataReceive-"+url);
				}
				httpResponse = null;
				e.printStackTrace();
			}
		}
		
		return httpResponse;
	}
	
	/**
	 * Like the single-argument form; a zero or negative position sends no Range header and fetches
	 * from the start.
	 */
	public HttpResponse sendRequestForDataReceive(String url, long resumeDownloadPosition){
		HttpResponse httpResponse = null;
		
		if(url != null){
			try{
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "sendRequestForDataReceive : url=>"+url);
				}
				
				if(httpClient == null)
				{
					httpClient = new DefaultHttpClient();
				}
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpGet request = new HttpGet(url);
				// A position of 1000 yields "bytes=1000-", asking for byte 1000 to the end. A
				// server that honours it answers 206, which is returned unchecked like any other
				// status.
				if(resumeDownloadPosition > 0){
					//Range 헤더로 이어받기 시작 위치를 지정한다.
					request.addHeader("Range", "bytes="+resumeDownloadPosition+"-");
				}
				request.setParams(httpParameters);
				
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "execute!");
				}
				httpResponse = httpClient.execute(request);
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequestForDataReceive-"+url);
				}
				httpResponse = null;
				e.printStackTrace();
			}
		}
		
		return httpResponse;
	}
	
	/**
	 * Leaves httpClient set; only stopRequest clears it so that a new client gets built.
	 */
	public void shutdown(){
		if(httpClient != null){
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Issues a full GET and returns the entity's Content-Length. HttpEntity gives a negative
	 * number when the length is unknown, and this method returns -1 for a null url or any
	 * exception, so a negative result means unknown, not empty.
	 */
	public long sendRequestForGetContentsLength(String url){
		long result = -1;
		if(url != null){
			try{
				if(httpClient == null)
				{
					httpClient = new DefaultHttpClient();
				}
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpGet request = new HttpGet(url);

				request.setParams(httpParameters);
				HttpResponse httpResponse = httpClient.execute(request);
				HttpEntity httpEntity = httpResponse.getEntity();
				
				result = httpEntity.getContentLength();
			}catch(Exception e){
				if(DEFINE.DEBUG){
					Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequestForDataReceive-"+url);
				}
				result = -1;
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public InputStream sendRequest(String url, String xmlBody){
		connectURL = url;
		return sendRequest(xmlBody);
	}
	
	/**
	 * Only drops the reference; the connection manager is shut down by shutdown, not here.
	 */
	public void stopRequest(){
		httpClient = null;
	}
	
	//매거진 다운로드 로그 전송
	public void sendLogForDownloadNotification(Context context, String currentDownloadIssueID){
		
		//앱 모드는 다운로드 로그 전송 불가
		if(DEFINE.DEF_CHECK_APP){
			return;
		}
		
		// A null or empty ID returns before the log file is read, so saved entries wait for the
		// next valid call.
		if(currentDownloadIssueID == null || currentDownloadIssueID.length() == 0)
		{
			return;
		}
		
		//현재 받은 로그를 tempLog에 받음
		String tempLog = XMLMaker.me().makeDownloadNotificationBody(context, currentDownloadIssueID);
		
		//혹시모를 미전송된 로그를 전송시도 함
		tempLog += FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, DOWNLOAD_LOG_FILENAME, true);
		
		// The new entry comes first, then the saved text, all wrapped in one header and footer.
		String sendLog = XMLMaker.me().SendNotificationHeader("RequestIssueDownloadNotification");
		sendLog += tempLog;
		sendLog += XMLMaker.me().SendNotificationFooter("RequestIssueDownloadNotification");
		// A null stream from a failed post makes parseResult return false, and so does a reply
		// whose result_code isn't 200. Either way tempLog, the new entry plus the earlier unsent
		// ones, is saved without header or footer, since each send adds them again.
		InputStream is = sendRequest(sendLog);
		
		if(!JSONParser.me().parseResult(is)){
			FileManager.me().saveLogFile(tempLog, DEFINE.DEF_MAGAZINE_DIRECTORY, DOWNLOAD_LOG_FILENAME);
		}
	}
	
	//매거진 패치 로그 전송
	public void sendLogForPatchNotification(Context context, String currentDownloadIssueID, String deployedContentVersionName){
			
		//앱 모드는 다운로드 로그 전송 불가
		if(DEFINE.DEF_CHECK_APP){
			return;
		}
		
		// Needs both a non-empty issue ID and a non-empty deployed version name.
		if(currentDownloadIssueID == null || currentDownloadIssueID.length() == 0 || deployedContentVersionName == null || deployedContentVersionName.length() == 0)
		{
			return;
		}
		
		//현재 받은 로그를 tempLog에 받음
		String tempLog = XMLMaker.me().makePatchDownloadNotificationBody(context, currentDownloadIssueID, deployedContentVersionName);
		
		//혹시모를 미전송된 로그를 전송시도 함
		tempLog += FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, PATCH_LOG_FILENAME, true);
		
		String sendLog = XMLMaker.me().SendNotificationHeader("RequestIssuePatchDownloadNotification");
		sendLog += tempLog;
		sendLog += XMLMaker.me().SendNotificationFooter("RequestIssuePatchDownloadNotification");
		InputStream is = sendRequest(sendLog);
		
		if(!JSONParser.me().parseResult(is)){
			FileManager.me().saveLogFile(tempLog, DEFINE.DEF_MAGAZINE_DIRECTORY, PATCH_LOG_FILENAME);
		}
	}
	
	//매거진 실행 로그 전송
	public void sendLogForMediaLaunchNotification(Context context){
		
		//앱 모드는 다운로드 로그 전송 불가
		if(DEFINE.DEF_CHECK_APP){
			return;
		}
		
		//현재 받은 로그를 tempLog에 받음
		String tempLog = XMLMaker.me().makeMediaLaunchNotificationBody(context);
		
		//혹시모를 미전송된 로그를 전송시도 함
		tempLog += FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, MEDIA_LAUNCH_LOG_FILENAME, true);
		
		// Takes no issue data, so the app-mode check is its only precondition; failures go to
		// MEDIA_LAUNCH_LOG_FILENAME.
		String sendLog = XMLMaker.me().SendNotificationHeader("RequestMediaLaunchNotification");
		sendLog += tempLog;
		sendLog += XMLMaker.me().SendNotificationFooter("RequestMediaLaunchNotification");
		InputStream is = sendRequest(sendLog);
		
		if(!JSONParser.me().parseResult(is)){
			FileManager.me().saveLogFile(tempLog, DEFINE.DEF_MAGAZINE_DIRECTORY, MEDIA_LAUNCH_LOG_FILENAME);
		}
	}

	//매거진 열람 로그 전송
	public void sendLogForIssueViewNotification(Context context, String currentDownloadIssueID, int currentIssuePageViewCount){
		
		//앱 모드는 다운로드 로그 전송 불가
		if(DEFINE.DEF_CHECK_APP){
			return;
		}
		
		// A page view count of zero or less sends nothing and saves nothing.
		if(currentDownloadIssueID == null || currentDownloadIssueID.length() == 0 || currentIssuePageViewCount <= 0)
			return;
		
		//현재 받은 로그를 tempLog에 받음
		String tempLog = XMLMaker.me().makeIssueViewNotificationBody(context, currentDownloadIssueID, currentIssuePageViewCount);
		
		//혹시모를 미전송된 로그를 전송시도 함
		tempLog += FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, ISSUE_VIEW_LOG_FILENAME, true);
		
		String sendLog = XMLMaker.me().SendNotificationHeader("RequestIssueViewNotification");
		sendLog += tempLog;
		sendLog += XMLMaker.me().SendNotificationFooter("RequestIssueViewNotification");
		InputStream is = sendRequest(sendLog);
		
		if(!JSONParser.me().parseResult(is)){
			FileManager.me().saveLogFile(tempLog, DEFINE.DEF_MAGAZINE_DIRECTORY, ISSUE_VIEW_LOG_FILENAME);
		}
	}
}
