/*
 * Runs every billing request synchronously on the caller's thread. Each public method calls
 * MarketBilling, converts its integers through BillingConsts, and passes the outcome with mContext
 * straight to BillingResponseHandler's static methods. For a purchase, the purchase state is
 * reported before the response code. Restoring reports every earlier purchase, then RESULT_OK.
 * mContext must be set, by setContext or onCreate, before any request, because it is handed on
 * without a check.
 */
package com.fendelix.streams.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBilling;

/**
 * Sends in-app billing requests to the Market and relays its answers through
 * {@link BillingResponseHandler}. Activities create it with new and call setContext first; it is
 * also declared as a service, where its own context is used.
 */
public class BillingService extends Service
{
	private Context mContext;

	public BillingService()
	{
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		setContext(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Asks whether the Market supports in-app billing; the answer goes to
	 * {@link BillingResponseHandler#checkBillingSupportedResponse(boolean)}.
	 * @return true if the request was sent
	 */
	public boolean checkBillingSupported()
	{
		// The answer is delivered before this method returns, and true is returned whatever the
		// answer was.
		BillingResponseHandler.checkBillingSupportedResponse(MarketBilling.isBillingSupported());
		return true;
	}

	/**
	 * Asks the Market to buy a product.
	 * @return true if the request was sent
	 */
	public boolean requestPurchase(String productId, String developerPayload)
	{
		new RequestPurchase(productId, developerPayload).run();
		return true;
	}

	/**
	 * Asks the Market for every purchase made earlier by this user.
	 * @return true if the request was sent
	 */
	public boolean restoreTransactions()
	{
		new RestoreTransactions().run();
		return true;
	}

	/**
	 * Stores a purchase reported by the Market and tells the observers.
	 */
	private void purchaseStateChanged(MarketBilling.Purchase purchase, String developerPayload)
	{
		// purchase.purchaseState becomes the enum by ordinal, so a value outside 0 to 2 throws
		// here.
		BillingResponseHandler.purchaseResponse(mContext, BillingConsts.PurchaseState.valueOf(purchase.purchaseState),
				purchase.productId, purchase.orderId, purchase.purchaseTime, developerPayload);
	}

	/**
	 * A request to buy one product.
	 */
	public class RequestPurchase
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		void run()
		{
			BillingConsts.ResponseCode responseCode = BillingConsts.ResponseCode.valueOf(MarketBilling.requestPurchase(mProductId, mDeveloperPayload));
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK)
			{
				// The purchase is looked up only after RESULT_OK; if the lookup gives null, only
				// the response code is reported.
				MarketBilling.Purchase purchase = MarketBilling.getPurchase(mProductId);
				if (purchase != null)
				{
					purchaseStateChanged(purchase, mDeveloperPayload);
				}
			}
			BillingResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	/**
	 * A request for the purchases made earlier, e.g. after a reinstall.
	 */
	public class RestoreTransactions
	{
		void run()
		{
			for (MarketBilling.Purchase purchase : MarketBilling.restoreTransactions())
			{
				// Restored purchases carry no developer payload, so null is passed.
				purchaseStateChanged(purchase, null);
			}
			// RESULT_OK is reported even when no purchase came back.
			BillingResponseHandler.responseCodeReceived(mContext, this, BillingConsts.ResponseCode.RESULT_OK);
		}
	}
}
