/*
 * Carries billing results from the billing package to app code. Subclasses implement the four
 * abstract callbacks. The billing package uses the package-private methods to open the Market
 * checkout from the activity and to hand purchase state changes to the Handler's thread. The
 * Activity and Handler are fixed at construction and shared by every call.
 */
package com.fendelix.streams.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the answers of {@link BillingService} through {@link BillingResponseHandler}.
 * Purchase state changes arrive on the thread of the given Handler.
 */
public abstract class BillingPurchaseObserver
{
	private static final String TAG = "BillingPurchaseObserver";

	private final Activity mActivity;
	private final Handler mHandler;

	public BillingPurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * Answer to {@link BillingService#checkBillingSupported()}.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * Called on the Handler's thread when the state of a purchase has changed.
	 */
	public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	/**
	 * Answer of the Market to {@link BillingService#requestPurchase(String, String)}.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode);

	/**
	 * Answer of the Market to {@link BillingService#restoreTransactions()}.
	 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode);

	/**
	 * Starts the Market's checkout page from the activity.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try
		{
			// The extra intent is passed as the fill-in intent, and the three zeros leave the flag
			// mask, flag values and extra flags empty.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// A failed start is only logged; no callback reports it to the subclass.
			Log.e(TAG, "error starting buy page", e);
		}
	}

	/**
	 * Hands a purchase state change to the Handler's thread.
	 */
	void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload)
	{
		// post returns at once, with the parameters captured as finals. The callback runs later,
		// in the Handler's message order, rather than on the caller's thread.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
