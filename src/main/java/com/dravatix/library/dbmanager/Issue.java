/*
 * Serializable holder of one issue. Every field but issueOrder is a String, versions and flags
 * included, and the accessors store and return values without checks, so null is accepted
 * anywhere. IssueHandler maps the 25 string fields to its columns by position through getValues
 * and setValues and handles issueOrder apart. A new field therefore needs a column, a slot in both
 * methods and the same position in all three.
 */
package com.dravatix.library.dbmanager;

import java.io.Serializable;

/**
 * One issue of the magazine as the server lists it, plus what this device keeps of it:
 * myContentPath is the unpacked content folder (DEFINE.DEF_MAGAZINE_DIRECTORY + issueId + "/"),
 * mySmallCoverPath and myLargeCoverPath are file names in DEFINE.DEF_MAGAZINE_COVER_DIRECTORY.
 */
public class Issue implements Serializable{
	/**
	 * Java serialization checks this number, and a copy written with a different value fails to
	 * deserialize, so change it only when old copies need not be read back.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Primary key of the issue table. IssueHandler skips saving an issue whose id is null, and it
	 * matches list and stored issues with equals on this value.
	 */
	private String issueId;
	private String issueName;
	private String issueDesc;
	private String publishYear;
	private String publishMonth;
	private String status;
	private String eventBadge;
	private String chargedItem;
	private String contentUrl;
	/**
	 * This field and the major and minor fields below are kept from the stored copy when a server
	 * refresh finds the content downloaded, so they then describe the content on the device rather
	 * than the server's newest.
	 */
	private String contentVersionName;
	private String contentMajorVersion;
	private String contentMinorVersion;
	private String requiredViewerVersionName;
	private String requiredViewerMajorVersion;
	private String requiredViewerMinorVersion;
	private String largeCoverUrl;
	private String smallCoverUrl;
	private String previewUrl1;
	private String previewUrl2;
	private String previewUrl3;
	/**
	 * Kept from the stored copy on a server refresh, like rememberLastView and the three my
	 * fields, since only the device holds them.
	 */
	private String downloadStopped;
	/**
	 * Name of the last page viewed, which IssueHandler sets to an empty string when the viewer
	 * reports no page.
	 */
	private String rememberLastView;
	/**
	 * An empty value, or a folder holding no file, counts as not downloaded, and deleting an
	 * issue's content sets this field to an empty string.
	 */
	private String myContentPath;
	private String mySmallCoverPath;
	private String myLargeCoverPath;
	/**
	 * Position in the server list, with 1 the newest. As an int it is 0 until set, and it is
	 * stored in the last column rather than through the string array.
	 */
	private int issueOrder;
	
	public String getIssueId(){
		return issueId;
	}
	
	public void setIssueId(String issueId){
		this.issueId = issueId;
	}
	
	public String getIssueName(){
		return issueName;
	}
	
	public void setIssueName(String issueName){
		this.issueName = issueName;
	}
	
	public String getIssueDesc(){
		return issueDesc;
	}
	
	public void setIssueDesc(String issueDesc){
		this.issueDesc = issueDesc;
	}
	
	public String getPublishYear(){
		return publishYear;
	}
	
	public void setPublishYear(String publishYear){
		this.publishYear = publishYear;
	}
	
	public String getPublishMonth(){
		return publishMonth;
	}
	
	public void setPublishMonth(String publishMonth){
		this.publishMonth = publishMonth;
	}
	
	public String getStatus(){
		return status;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public String getEventBadge(){
		return eventBadge;
	}
	
	public void setEventBadge(String eventBadge){
		this.eventBadge = eventBadge;
	}
	
	public String getChargedItem(){
		return chargedItem;
	}
	
	public void setChargedItem(String chargedItem){
		this.chargedItem = chargedItem;
	}
	
	public String getContentUrl(){
		return contentUrl;
	}
	
	public void setContentUrl(String contentUrl){
		this.contentUrl = contentUrl;
	}
	
	public String getContentVersionName(){
		return contentVersionName;
	}
	
	public void setContentVersionName(String contentVersionName){
		this.contentVersionName = contentVersionName;
	}
	
	public String getContentMajorVersion(){
		return contentMajorVersion;
	}
	
	public void setContentMajorVersion(String contentMajorVersion){
		this.contentMajorVersion = contentMajorVersion;
	}
	
	public String getContentMinorVersion(){
		return contentMinorVersion;
	}
	
	public void setContentMinorVersion(String contentMinorVersion){
		this.contentMinorVersion = contentMinorVersion;
	}
	
	public String getRequiredViewerVersionName(){
		return requiredViewerVersionName;
	}
	
	public void setRequiredViewerVersionName(String requiredViewerVersionName){
		this.requiredViewerVersionName = requiredViewerVersionName;
	}
	
	public String getRequiredViewerMajorVersion(){
		return requiredViewerMajorVersion;
	}
	
	public void setRequiredViewerMajorVersion(String requiredViewerMajorVersion){
		this.requiredViewerMajorVersion = requiredViewerMajorVersion;
	}
	
	public String getRequiredViewerMinorVersion(){
		return requiredViewerMinorVersion;
	}
	
	public void setRequiredViewerMinorVersion(String requiredViewerMinorVersion){
		this.requiredViewerMinorVersion = requiredViewerMinorVersion;
	}
	
	public String getLargeCoverUrl(){
		return largeCoverUrl;
	}
	
	public void setLargeCoverUrl(String largeCoverUrl){
		this.largeCoverUrl = largeCoverUrl;
	}
	
	public String getSmallCoverUrl(){
		return smallCoverUrl;
	}
	
	public void setSmallCoverUrl(String smallCoverUrl){
		this.smallCoverUrl = smallCoverUrl;
	}
	
	public String getPreviewUrl1(){
		return previewUrl1;
	}
	
	public void setPreviewUrl1(String previewUrl1){
		this.previewUrl1 = previewUrl1;
	}
	
	public String getPreviewUrl2(){
		return previewUrl2;
	}
	
	public void setPreviewUrl2(String previewUrl2){
		this.previewUrl2 = previewUrl2;
	}
	
	public String getPreviewUrl3(){
		return previewUrl3;
	}
	
	public void setPreviewUrl3(String previewUrl3){
		this.previewUrl3 = previewUrl3;
	}
	
	public String getDownloadStopped(){
		return downloadStopped;
	}
	
	public void setDownloadStopped(String downloadStopped){
		this.downloadStopped = downloadStopped;
	}
	
	public String getRememberLastView(){
		return rememberLastView;
	}
	
	public void setRememberLastView(String rememberLastView){
		this.rememberLastView = rememberLastView;
	}
	
	public String getMyContentPath(){
		return myContentPath;
	}
	
	public void setMyContentPath(String myContentPath){
		this.myContentPath = myContentPath;
	}
	
	public String getMySmallCoverPath(){
		return mySmallCoverPath;
	}
	
	public void setMySmallCoverPath(String mySmallCoverPath){
		this.mySmallCoverPath = mySmallCoverPath;
	}
	
	public String getMyLargeCoverPath(){
		return myLargeCoverPath;
	}
	
	public void setMyLargeCoverPath(String myLargeCoverPath){
		this.myLargeCoverPath = myLargeCoverPath;
	}
	
	public int getIssueOrder(){
		return issueOrder;
	}
	
	/**
	 * Copying fields between issues through the string array leaves this value out, so every such
	 * copy sets it separately.
	 */
	public void setIssueOrder(int issueOrder){
		this.issueOrder = issueOrder;
	}
}
