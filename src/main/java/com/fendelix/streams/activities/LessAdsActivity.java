/*
 * Shows the screen that offers ad removal for purchase, links its buy and cancel buttons to an
 * in-app billing service, and closes itself once billing reports a result. onCreate builds the
 * layout, then startBillingStuff creates the billing service and registers a purchase observer.
 * The observer's callbacks close the screen on success, show an error dialog when billing is
 * unsupported, or request one restore of transactions after a failed purchase request. Layout
 * rules hide the image in phone landscape and the advertisement on small screens, and
 * onConfigurationChanged repeats the image rule.
 */
package com.fendelix.streams.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.billing.BillingPurchaseObserver;
import com.fendelix.streams.billing.BillingResponseHandler;
import com.fendelix.streams.billing.BillingService;
import com.fendelix.streams.util.MiscUtil;

public class LessAdsActivity extends AbstractBaseActivity {

	private BillingService mBillingService;
	private MyPurchaseObserver purchaseObserver;
	/**
	 * Makes sure restoreTransactions is requested at most once per activity instance, however many
	 * purchase requests fail.
	 */
	boolean triedToRestoreTransactions = false; 
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,ACTIVITY_LAYOUT_NO_ACTIONBAR, true);
        setContentView(R.layout.activity_lessads);
        
        //if special device, show additional text on button
        Button buyButton = (Button) findViewById(R.id.activity_lessads_button_buy);
        if (Settings.specialDevice == 1) {
        	buyButton.setText(getString(R.string.remove_ads_popup_buyfromplaystore));
        }
        
        // Billing is set up before the support check below, so the observer is registered even
        // when the screen finishes at once.
        startBillingStuff();
       
        //if not a tablet, remove image in landscape mode
        if (MiscUtil.isLandscape(this) && !Settings.tablet && !Settings.lightTablet) {
        	findViewById(R.id.activity_lessads_image_wrapper).setVisibility(View.GONE);
        }
        
        //if very small resolution, remove advertisement
        if (Settings.getLargestResolutionInDip() < 470) {
        	findViewById(R.id.activity_lessads_advertisement).setVisibility(View.GONE);
        }
        
        //if ad purchase isn't supported, close.
        if (!Settings.supportsAdPurchase()) {
        	// finish() does not end onCreate early; all setup above has already run.
        	finish();
        }
        
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Uses the same rule as onCreate, and it also works in reverse: a phone turned back to
		// portrait gets the image VISIBLE again, and tablets always keep it.
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) && !Settings.tablet && !Settings.lightTablet) {
			findViewById(R.id.activity_lessads_image_wrapper).setVisibility(View.GONE);
		} else {
			findViewById(R.id.activity_lessads_image_wrapper).setVisibility(View.VISIBLE);
		}
	}
    
    
    private void startBillingStuff() {
		
    	// The no-argument Handler is bound to the thread running onCreate.
    	purchaseObserver = new MyPurchaseObserver(new Handler());
        
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        BillingResponseHandler.register(purchaseObserver);

        // When billing is unsupported the buttons get no listeners, so the dialog's close button
        // is the only way out.
        if (!mBillingService.checkBillingSupported()) {
            showNotSupportedDialog();
        } else {
        	
        	
        	Button cancelButton = (Button) findViewById(R.id.activity_lessads_button_cancel);
        	Button buyButton = (Button) findViewById(R.id.activity_lessads_button_buy);
        	
        	cancelButton.setOnClickListener(new Button.OnClickListener() {
        		public void onClick(View v) {
        			end();
        		}
        	});
        	
        	buyButton.setOnClickListener(new Button.OnClickListener() {
        		public void onClick(View v) {
        			// A false return means the request for the "adfree" item could not be sent,
        			// which is treated the same as unsupported billing.
        			if (!mBillingService.requestPurchase("adfree", null)) {
        				showNotSupportedDialog();
        			}
        		}
        	});
        }
		
	}

	private void showNotSupportedDialog() {
		// Offline, the message is the no-internet text. When connected, it is the not-supported
		// text.
		String s = null;
		if (MiscUtil.isConnectedToInternet(LessAdsActivity.this)) {
			s = getString(R.string.remove_ads_error_not_supported);
		} else {
			s = getString(R.string.error_no_internet);
		}
        DialogInterface.OnClickListener buttonListener =
        	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	end();
                }
            };

            // The dialog has only a negative button, and that button closes the screen through
            // end().
            final AlertDialog dialog = new AlertDialog.Builder(this)
                .setNegativeButton(getString(R.string.button_close), buttonListener)
                .setMessage(s).create();
            dialog.show();
	}

	private class MyPurchaseObserver extends BillingPurchaseObserver {
        public MyPurchaseObserver(Handler handler) {
            super(LessAdsActivity.this, handler);
        }


		@Override
		public void onBillingSupported(boolean supported) {
			if (!supported) {
				showNotSupportedDialog();
			}
		}

		@Override
		public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			BillingConsts.PurchaseState state = BillingConsts.PurchaseState.PURCHASED;
			// Any purchase state change closes the screen, whatever purchaseState holds.
			end();
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
				end();
			} else {
				// Example: the first failure that is not a user cancel triggers a restore, and a
				// second such failure does nothing more. A user cancel leaves the screen open for
				// another try.
				if (responseCode != BillingConsts.ResponseCode.RESULT_USER_CANCELED && !triedToRestoreTransactions) {
					triedToRestoreTransactions = true;
					mBillingService.restoreTransactions();
				}
				
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				BillingConsts.ResponseCode responseCode) {
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
			}
		}
	}
    
    
    public static Intent createIntent(Context con){
    	Intent i = new Intent(con, LessAdsActivity.class);
    	return i;
    }
	@Override
	protected void onStop() {
		super.onStop();
	}
    
}
