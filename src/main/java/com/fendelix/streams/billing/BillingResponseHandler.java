package com.fendelix.streams.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendelix.streams.StreamsApplication;

/**
 * This is how {@link BillingService} communicates back to the UI
 * code.
 * {@link BillingService} calls back to the UI code via an interface.
 * The class itself is a wrapper for a synchronized static instance of the interface,
 * that way, we can set it once upon the service's instantiation, and our UI acivities do not have to worry about it later on.
 */
public class BillingResponseHandler {
    private static final String TAG = "ResponseHandler";
    
    /**
     * Only one observer is held; every callback goes to it or is dropped.
     */
    private static BillingPurchaseObserver sPurchaseObserver;

    /**
     * Registers an observer that's interested in data
     * from {@link BillingService}.
     * @param purchaseObserver the observer who wants to receive data from the
     * server.
     */
    public static synchronized void register(BillingPurchaseObserver purchaseObserver){
        // Replaces any previously registered observer.
        sPurchaseObserver = purchaseObserver;
    }

    /**
     * Unregisters an observer so it will no longer receive data from
     * the Android Market service.
     * @param purchaseObserver
     */
    public static synchronized void unregister(BillingPurchaseObserver purchaseObserver){
        // Clears the observer whichever one is passed in.
        sPurchaseObserver = null;
    }

    /**
     * This is called by BillingService to relay what it receives within the IBillingService.
     * @param supported Supported status
     */
    public static void checkBillingSupportedResponse(boolean supported){
        if(sPurchaseObserver!=null) sPurchaseObserver.onBillingSupported(supported);
    }

    /**
     * Passes this intent to the main purchase observer to continue with the
     * purchase flow. This is one step in the purchasing process
     * @param pendingIntent Intent to eventually get a {@link BillingConsts.PurchaseState}
     * @param intent Intent passed along with the pending intent
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent){
        if (sPurchaseObserver == null) {
            // With no observer the buy page is not started; the intent is only logged.
            Log.d(TAG, "UI is not running");
        }
        else sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    /**
     * This is one of the final steps in the purchase process. Stores the purchase state and passes it on to the observer.
     * @param purchaseState the new purchase state
     * @param productId SKU ID of the item the user purchased
     * @param orderId Unique identifier associated with a particular purchase transaction
     * @param purchaseTime Time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
     * @param developerPayload Any data you supplied with the purchase request
     */
    public static boolean purchaseResponse(Context context, final BillingConsts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload)
    {
        // Update our database using the data we got on purchase state change

        boolean succeeded = BillingDatabase.setPurchaseStatus(productId, purchaseState);

        // The application and the observer hear of the change only if the state was saved. The
        // caller gets the save result.
        if(succeeded==true) {
	
	        StreamsApplication.fireProductPurchaseStateChange(productId,purchaseState);
	
	        // Locks on the class, as register and unregister do, so the observer cannot be swapped
	        // during the call.
	        synchronized (BillingResponseHandler.class) {
	            if (sPurchaseObserver != null) {
	                // -1 is passed as the third argument in every case.
	                sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, -1, purchaseTime, developerPayload);
	            }
	        }
        }
        
        return succeeded;
    }

    /**
     * This is the response from a RequestPurchase Object.
     * @param request The original request
     * @param responseCode Server first response code
     */
    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode)
    {

        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * This is the response from a RestoreTransactions request; it is passed on to the observer.
     * @param request The original request
     * @param responseCode Server first response code
     *
     */
    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode)
    {
        if (sPurchaseObserver != null) sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    }

}
