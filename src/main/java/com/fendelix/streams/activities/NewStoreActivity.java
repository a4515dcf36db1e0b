/*
 * Hosts the store screen. onCreate connects the service, sets up an action bar with a back button
 * and title image, then puts a new StoreMainGridFragment into the store_main_fragment container.
 * createIntent builds the launch intent and tags it with the mode extra "store".
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.fendelix.streams.R;
import com.fendelix.streams.fragments.StoreMainGridFragment;

public class NewStoreActivity extends AbstractBaseActivity {

	private LinearLayout mainFragmentContainer = null;
	private Fragment mainFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_DEFAULT,true);
		setContentView(R.layout.activity_new_store) ;

		connectService();

		mainFragmentContainer = (LinearLayout) findViewById(R.id.store_main_fragment);
		
		LinearLayout actionBarWrapper = (LinearLayout) findViewById(R.id.store_action_bar);
		initActionBar(actionBarWrapper);
		actionBar.setBackButtonEnabled(true);
		actionBar.titleImage = R.drawable.taptut;
		updateActionBars();
		
		FragmentManager fm = getSupportFragmentManager(); 
		FragmentTransaction ft = fm.beginTransaction();
		mainFragment = StoreMainGridFragment.newInstance();			
		// replace puts the fresh grid fragment in place of whatever the container already holds,
		// so onCreate running again does not stack fragments.
		ft.replace(R.id.store_main_fragment, mainFragment);
		ft.commit();
		
	}
	public static Intent createIntent(Context con){
		Intent i = new Intent(con, NewStoreActivity.class);
		i.putExtra("mode", "store");
		return i;
	}

}
