package com.dravatix.billing;

public class Security {
	
	/** The store's public key (DEFINE sets it from R.string.DEF_BILLING_KEY) */
	public static String base64EncodedPublicKey;
}
