package com.dravatix.library;

import java.io.Serializable;

/**
 * What the viewer is told about this app's media (DEFINE.readyViewer puts it in extra "media").
 */
public class Media implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String mediaId;
	public String mediaName;
	public boolean has3D;
	public Boolean hasPurchased;
	public Boolean hasShared;
	public Boolean hasSubscription;
	public Boolean isComic;
}
