package com.dravatix.library.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the connectivity state: any network on, Wi-Fi on, and whether the device has a mobile
 * network at all.
 */
public class NetworkStatusChecker{
	private static NetworkStatusChecker _instance = new NetworkStatusChecker();
	
	public static NetworkStatusChecker me(){
		return _instance;
	}
	
	private NetworkStatusChecker(){
	}
	
	private ConnectivityManager getManager(Context context){
		if(context == null){
			return null;
		}
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * True when the device has a mobile network, connected or not.
	 */
	public boolean is3GSupported(Context context){
		ConnectivityManager cm = getManager(context);
		return cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
	}
	
	public boolean isEnabledNetwork(Context context){
		ConnectivityManager cm = getManager(context);
		if(cm == null){
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	public boolean isConnectedWifi(Context context){
		ConnectivityManager cm = getManager(context);
		if(cm == null){
			return false;
		}
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
