package com.dravatix.billing;

public class Consts {
	
	/** The store's answer to a request */
	public enum ResponseCode {
		RESULT_OK, 
		RESULT_USER_CANCELED
	}
	
	/** State of a purchased item (PurchaseDatabase keeps its ordinal) */
	public enum PurchaseState {
		PURCHASED, 
		CANCELED, 
		REFUNDED;
		
		/**
		 * Turns a value kept in PurchaseDatabase back into a state.
		 * An unknown value never counts as purchased (CANCELED).
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			return (index >= 0 && index < values.length) ? values[index] : CANCELED;
		}
	}
}
