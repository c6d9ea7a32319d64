// Stand-in for the viewer SDK's N2GData: only the flag saying whether the app runs against the
// tovizine servers (DEFINE sets and reads it).
package com.dravatix.sdk;

public class N2GData {
	private static boolean tovizine = false;

	public static boolean isTovizine() {
		return tovizine;
	}

	public static void setTovizine(boolean set) {
		tovizine = set;
	}
}
