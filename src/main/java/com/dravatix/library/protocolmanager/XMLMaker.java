/*
 * Every request builder returns a complete XML string: open writes the declaration, the request
 * element and the identity tags, the builder adds its own tags, and close ends the element.
 * Notifications are joined by the caller: SendNotificationHeader, any number of <log> strings from
 * the make...Body methods, then SendNotificationFooter. Every value passes through escape, so '&',
 * '<', '>' and quotes in data arrive as entities.
 */
package com.dravatix.library.protocolmanager;

import android.content.Context;

import com.dravatix.library.DEFINE;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Eager singleton that builds the XML bodies RequestSender posts. Every request is
 * <request name="NAME"> with the app and user identity from DEFINE, then its own parameters.
 * Notifications are a header, one or more <log> elements and a footer.
 */
public class XMLMaker{
	private static XMLMaker _instance = new XMLMaker();

	private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static XMLMaker me(){
		return _instance;
	}

	private XMLMaker(){
	}

	public String RequestUAID(){
		return open("RequestUAID") + close();
	}

	/**
	 * RequestIssueList(2) gives the identity tags followed by <page>2</page> and then </request>.
	 */
	public String RequestIssueList(int page){
		return open("RequestIssueList") + tag("page", String.valueOf(page)) + close();
	}

	public String RequestPatchInfo(String issueId, String contentVersionName){
		return open("RequestPatchInfo") + tag("issue_id", issueId) + tag("content_version_name", contentVersionName) + close();
	}

	public String RequestMediaVersion(){
		return open("RequestMediaVersion") + close();
	}

	// Sent to the login URL (check mode).
	public String RequestPublish(String issueId){
		return open("RequestPublish") + tag("issue_id", issueId) + close();
	}

	public String SendNotificationHeader(String requestName){
		return open(requestName) + "<logs>";
	}

	/**
	 * The footer is the same for every request name: it closes the logs and request elements that
	 * SendNotificationHeader opened, so it must follow a header.
	 */
	public String SendNotificationFooter(String requestName){
		return "</logs>" + close();
	}

	public String makeDownloadNotificationBody(Context context, String issueId){
		return "<log>" + tag("issue_id", issueId) + time() + "</log>";
	}

	public String makePatchDownloadNotificationBody(Context context, String issueId, String version){
		return "<log>" + tag("issue_id", issueId) + tag("version", version) + time() + "</log>";
	}

	public String makeMediaLaunchNotificationBody(Context context){
		return "<log>" + time() + "</log>";
	}

	public String makeIssueViewNotificationBody(Context context, String issueId, int count){
		return "<log>" + tag("issue_id", issueId) + tag("count", String.valueOf(count)) + time() + "</log>";
	}

	/**
	 * Identity values are read from DEFINE on each call, so a uaid or gender set later appears in
	 * later requests; a null one becomes an empty element.
	 */
	private String open(String requestName){
		return XML_HEADER + "<request name=\"" + escape(requestName) + "\">"
				+ tag("media_id", DEFINE.DEF_MEDIA_ID)
				+ tag("uaid", DEFINE.uaid)
				+ tag("os", DEFINE.DEF_OS)
				+ tag("device_type", DEFINE.DEF_DEVICE_TYPE)
				+ tag("device_name", DEFINE.DEF_DEVICE_NAME)
				+ tag("app_version", DEFINE.DEF_APP_VERSION_NAME)
				+ tag("region", DEFINE.DEF_REGION_CODE)
				+ tag("gender", DEFINE.gender)
				+ tag("age_group", DEFINE.age_group);
	}

	private String close(){
		return "</request>";
	}

	private String time(){
		// Formatted in the device's default time zone with no zone in the text; Locale.US keeps
		// the digits ASCII whatever the user's locale, and a new formatter per call shares no
		// SimpleDateFormat between threads.
		return tag("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
	}

	/**
	 * Only the value is escaped; the element name is written as given.
	 */
	private String tag(String name, String value){
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	// null is sent as an empty value.
	private String escape(String value){
		if(value == null){
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			// For example Tom's "A&B" becomes Tom&apos;s &quot;A&amp;B&quot;.
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
