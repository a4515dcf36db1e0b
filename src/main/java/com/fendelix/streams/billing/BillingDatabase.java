/*
 * Keeps each product's purchase state in preferences under a per-product key, stored as the enum
 * ordinal.
 */
package com.fendelix.streams.billing;

import com.fendelix.streams.Settings;

public class BillingDatabase {

	public static BillingConsts.PurchaseState getPurchaseStatus(String productId){
		int state = Settings.prefs.getInt("billing_"+productId+"_state", -100 );
		// -100 marks an absent key and yields null.
		return state == -100 ? null : BillingConsts.PurchaseState.valueOf(state);
	}
	
	public static boolean setPurchaseStatus(String productId, BillingConsts.PurchaseState purchaseState){
		return Settings.setValue("billing_"+productId+"_state", purchaseState.ordinal());
	}

}
