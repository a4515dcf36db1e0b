/*
 * Shows a popup login form for one of two read-later systems and checks the entered credentials
 * through the service. The "system" intent extra picks the system, either "instapaper" or
 * "readitlater". onCreate reads the intent through handleIntent before relabelling the form,
 * because the labels depend on that value. The login button hides the keyboard and calls
 * validateLogin, which shows a progress popup and hands a Handler message to the matching
 * ServiceApiMisc call. The reply's arg2 status decides between showing an error and saving the
 * credentials in Settings, with the caller's "extras" bundle returned in the result.
 */
package com.fendelix.streams.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.social.ReadItLater;

public class ReadLaterLoginActivity extends AbstractBaseActivity {
	
	private EditText username = null;
	private EditText password = null;
	/**
	 * Bundle taken from the launching intent's "extras" entry and returned unchanged in the result
	 * intent after a successful login; it stays null when the caller sent none.
	 */
	private Bundle extras = null;
		
	/**
	 * Holds "instapaper" or "readitlater" after handleIntent. Every branch below compares against
	 * these exact strings, so any other value keeps the default labels and makes login send no
	 * request.
	 */
	private String system = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, AbstractBaseActivity.ACTIVITY_LAYOUT_POPUP, true);
				
        setContentView(R.layout.activity_logindialog);
        
        connectService();

        // remove background on newer firmware
        if (Settings.firmwareVersion >= 11)
        {		
        	findViewById(R.id.activity_logindialog_background).setBackgroundDrawable(null);
        }
        
        username = (EditText)findViewById(R.id.activity_logindialog_username);
        password = (EditText)findViewById(R.id.activity_logindialog_password);
        
        // Must run before the relabelling below, which reads system.
        handleIntent(this.getIntent());
        
        // change text if instapaper
        if (system.equals("instapaper"))
        {
            ((TextView)findViewById(R.id.activity_logindialog_title)).setText(((String)getText(R.string.logindialog_title)).replace("$1", "Instapaper"));
            ((TextView)findViewById(R.id.activity_logindialog_username_title)).setText(getText(R.string.logindialog_email_username));
            ((TextView)findViewById(R.id.activity_logindialog_password_title)).setText(getText(R.string.logindialog_password_optional));
        }
        
        // change text if readitlater
        if (system.equals("readitlater"))
        {
            ((TextView)findViewById(R.id.activity_logindialog_title)).setText(((String)getText(R.string.logindialog_title)).replace("$1", "Pocket"));  // read-it-later
            ((TextView)findViewById(R.id.activity_logindialog_username_title)).setText(getText(R.string.logindialog_username));
            ((TextView)findViewById(R.id.activity_logindialog_password_title)).setText(getText(R.string.logindialog_password));            
        }
        
        
        // show keyboard now and again after a short delay
        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        in.showSoftInput(username, InputMethodManager.SHOW_FORCED);
      
        Handler handler = new Handler();
        // The same keyboard request is repeated 100 ms later through a Handler, this time also
        // moving focus to the username field.
        handler.postDelayed(new Runnable() {
        @Override
        public void run() {
	        InputMethodManager inOuter = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        inOuter.showSoftInput(username, InputMethodManager.SHOW_FORCED);
	        username.requestFocus();
        }
        }, 100);
        

    }
	
	/**
	 * Stores the "system" extra and keeps the "extras" bundle. Returns true only when an "extras"
	 * entry exists, whether or not system was present.
	 */
	public boolean handleIntent(Intent intent)
	{
		system = intent.getStringExtra("system");
		
		boolean success = false;		
		if (intent.hasExtra("extras")) { extras = intent.getBundleExtra("extras"); success = true; }
		return success;		
	}
	
	// ---------------------------------------------------------------------------------------------------
	// buttons
	// ---------------------------------------------------------------------------------------------------
	
	public void loginButtonPressed(View v)
	{
		// setup return intent
		Intent i = new Intent();
		// RESULT_OK is set before validation has run; the success path later replaces it with an
		// intent that carries the caller's extras.
		setResult(Activity.RESULT_OK, i);

		// hide keyboard
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);		
		in.hideSoftInputFromWindow(username.getWindowToken(), 0);

		// login - async for progress dialog
		validateLogin(username.getText().toString(), password.getText().toString());
	}
	
	public void cancelButtonPressed(View v)
	{
		// hide keyboard
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);		
		in.hideSoftInputFromWindow(username.getWindowToken(), 0);

		finish();
	}


	/**
	 * The parameters shadow the EditText fields, so inside the handler username and password are
	 * the entered strings that get saved.
	 */
	private void validateLogin(String username, String password)
	{
		showProgress(getString(R.string.logindialog_popup_validating), "login", false);
		
		Message returnMessage = new Handler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				// The service reports the outcome in arg2. A value of 0 means the service call
				// itself failed, and 200 means the login was accepted. Any other value is an error
				// code turned into text by the chosen system's getErrorMessage. For example,
				// status 401 with "readitlater" shows the error title, then ": ", then
				// ReadItLater's message for 401.
				int status = msg.arg2;
				if (status == 0)
				{
					// error at the service end
					hideProgress("login");
					getActivity().showErrorMessage(1, true);
				}
				else if (status == 200)
				{
					// successful
					if (system.equals("instapaper")) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.logindialog_login_successful).replace("$1", "Instapaper"), Toast.LENGTH_SHORT).show();
						Settings.setValue("instapaper_username", username);
						Settings.setValue("instapaper_password", password);
					}
					
					if (system.equals("readitlater")) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.logindialog_login_successful).replace("$1", "Pocket"), Toast.LENGTH_SHORT).show();
						Settings.setValue("readitlater_username", username);
						Settings.setValue("readitlater_password", password);
					}
					
			    	// succesfully logged in, save to results
					// update intent with any extras passed in
					Intent i = new Intent();
					// Extras are copied only when the caller passed some; otherwise the result
					// intent is empty.
					if (extras != null) i.putExtras(extras);
					setResult(Activity.RESULT_OK, i);
					
					end();
				}
				else
				{
					// error			
					hideProgress("login");
					String errorMessage = "";
					if (system.equals("instapaper")) errorMessage = Instapaper.getErrorMessage(status, getActivity());
					if (system.equals("readitlater")) errorMessage = ReadItLater.getErrorMessage(status, getActivity());
					showErrorMessage(getString(R.string.error_title_error) + ": " + errorMessage);
				}
			}
        }.obtainMessage();

		// Only one of these two calls runs, chosen by system, and the handler above receives its
		// reply.
		if (system.equals("instapaper"))
		{
			ServiceApiMisc.validateInstapaperLogin(getServiceApi(), returnMessage, username, password);
		}
		
		if (system.equals("readitlater"))
		{
			ServiceApiMisc.validateReadItLaterLogin(getServiceApi(), returnMessage, username, password);
		}

	}
	
	
	// ---------------------------------------------------------------------------------------------------
	// create intent
	// ---------------------------------------------------------------------------------------------------	

	public static Intent createIntent(Context context, Bundle extras, String system)
	{
		Intent i = new Intent(context, ReadLaterLoginActivity.class);
        i.putExtra("extras", extras);
        i.putExtra("system", system);
        // Below firmware version 11 the popup opens without the transition animation.
        if (Settings.firmwareVersion < 11)
        {
        	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
		return i;		
	}

}
