// Stand-in for the viewer SDK's N2GWebView: only the switch DEFINE sets to pass horizontal touch
// events on from the web pages of an issue.
package com.dravatix.sdk.view;

public class N2GWebView {
	public static boolean passHorizontalTouchEvent = false;
}
