/*
 * Base class for the app's fragments. onCreate caches the host AbstractBaseActivity with its
 * application and ServiceApi, and most other methods forward to that activity. The fragment
 * registers itself with the activity in onCreateView and onResume, and unregisters in onPause and
 * onDestroy. Subclasses must assign mainView in onCreateView, because getContext and findViewById
 * read it. After closeFragmentWhenProgressFinishes is called, a successful hideProgress also ends
 * the activity.
 */
package com.fendelix.streams.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApi;

public class AbstractBaseFragment extends Fragment {


	protected View mainView;
	/**
	 * Set only by closeFragmentWhenProgressFinishes and never reset here; hideProgress reads it.
	 */
	protected boolean closeFragmentWhenProgressFinishes = false;

	protected AbstractBaseActivity activity = null;
	protected StreamsApplication application = null;
	protected ServiceApi serviceApi = null;


	@Override
	public void onCreate(Bundle savedInstance) {
		// Cast throws ClassCastException unless the host extends AbstractBaseActivity.
		this.activity = (AbstractBaseActivity)getActivity();
		this.application = activity.getStreamsApplication();
		this.serviceApi = this.activity.getServiceApi();
		super.onCreate(savedInstance);
	}



	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getBaseActivity().registerFragment(this);

		// The base shows no view. Subclasses call super for the registration and return their own
		// inflated view.
		return null;
	}

	@Override
	public void onDestroy() {
		getBaseActivity().unregisterFragment(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		getBaseActivity().unregisterFragment(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getBaseActivity().registerFragment(this);
	}


	public void end() {		
		getBaseActivity().end();
	}

	public AbstractBaseActivity getBaseActivity() {
		return activity;
	}
	/**
	 * Overrides Fragment.getContext with the view's context, so it throws NullPointerException
	 * until mainView is assigned.
	 */
	public Context getContext() {
		return mainView.getContext();
	}

	public ServiceApi getServiceApi() {
		return this.serviceApi;
	}


	public StreamsApplication getApplication() {
		return this.application;
	}

	public void showErrorMessage(int resultCode, boolean needsInternet) {		
		if (getBaseActivity() != null)
			getBaseActivity().showErrorMessage(resultCode, needsInternet);
	}


	public void applyTheme() {
	}


	public void showProgress(String text, String streamIdentifier, boolean styleHorizontal) {
		getBaseActivity().showProgress(text, streamIdentifier, styleHorizontal);
	}
	public boolean hideProgress(String streamIdentifier) {
		// Ends the activity only when the activity reports that this stream's progress was hidden
		// and the close flag is set; the activity's result is returned unchanged.
		boolean hideProgress = getBaseActivity().hideProgress(streamIdentifier);
		if(hideProgress && closeFragmentWhenProgressFinishes) {
			end();			
		}
		return hideProgress;
	}

	public View findViewById(int id) {
		return mainView.findViewById(id);
	}


	public void closeFragmentWhenProgressFinishes() {
		closeFragmentWhenProgressFinishes = true;
	}

	/**
	 * Empty stream-event callbacks, so subclasses override only the events they handle.
	 */
	public void streamAdded(AbstractBaseActivity activity, Stream stream, int resultCode) { }
	public void streamUpdated(String streamIdent, boolean reset, int resultCode) { }
	public void streamDeleted(Stream stream, int resultCode) { }
	public void streamsSorted() { }
	public void streamsModified() { }


}
