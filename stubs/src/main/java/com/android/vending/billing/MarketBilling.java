// Stand-in for the Android Market in-app billing service (the old com.android.vending billing
// API), which cannot be had. It answers "unpaid": billing is supported, a purchase request ends
// as cancelled by the user and restoring transactions restores nothing. Only a test's own call
// to setPurchasedForTest makes it answer otherwise.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MarketBilling
{
	// Response codes of the Market billing API, in its numbering.
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	// Purchase states of the Market billing API, in its numbering.
	public static final int PURCHASED = 0;

	/**
	 * One order as the store reports it.
	 */
	public static final class Purchase
	{
		public final int purchaseState;
		public final String productId;
		public final String orderId;
		public final long purchaseTime;

		Purchase(int purchaseState, String productId, String orderId, long purchaseTime)
		{
			this.purchaseState = purchaseState;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
		}
	}

	/**
	 * Orders the store knows of, by product id. Empty unless a test has called setPurchasedForTest.
	 */
	private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	private MarketBilling()
	{
	}

	public static boolean isBillingSupported()
	{
		return true;
	}

	/**
	 * Asks for a purchase. Without a test purchase of this product the user cancels.
	 */
	public static synchronized int requestPurchase(String productId, String developerPayload)
	{
		return purchases.containsKey(productId) ? RESULT_OK : RESULT_USER_CANCELED;
	}

	/**
	 * The order of a product, or null if the store has none.
	 */
	public static synchronized Purchase getPurchase(String productId)
	{
		return purchases.get(productId);
	}

	/**
	 * All orders of this user; empty unless a test has added one.
	 */
	public static synchronized List<Purchase> restoreTransactions()
	{
		return new ArrayList<Purchase>(purchases.values());
	}

	/**
	 * Test hook: the store treats the product as bought from now on.
	 */
	public static synchronized void setPurchasedForTest(String productId)
	{
		purchases.put(productId, new Purchase(PURCHASED, productId, "test-order-" + productId, System.currentTimeMillis()));
	}

	/**
	 * Test hook: forgets every order set by setPurchasedForTest.
	 */
	public static synchronized void resetForTest()
	{
		purchases.clear();
	}
}
