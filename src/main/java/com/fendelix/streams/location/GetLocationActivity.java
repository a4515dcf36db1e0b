/*
 * Asks the platform for a coarse location fix from the best enabled provider and, on the first
 * fix, returns latitude and longitude as result extras and closes itself. A caller builds the
 * launch intent with createIntent, and onCreate starts the request right after looking up the
 * LocationManager. The inner listener is the only path that sets a result. Coordinates set in
 * Settings replace the device values one by one. onDestroy unregisters the same listener instance.
 */
package com.fendelix.streams.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;

public class GetLocationActivity extends Activity {
	private LocationManager locationManager;
	/**
	 * Created with the activity so that onDestroy unregisters exactly the instance that was
	 * registered.
	 */
	private LocationListener locationListener = new myLocationListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getlocation);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		getLocation();
	}

	@Override
	protected void onDestroy() {
		// Runs however the activity ends, whether after the first fix or earlier, so updates stop
		// once it is gone.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	private void getLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// With enabledOnly true, only providers that are switched on count; with none enabled this
		// is null and the activity finishes without a result, so the caller gets RESULT_CANCELED.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			finish();
			return;
		}
		// A minimum time and distance of 0 ask for updates as often as possible; only the first
		// one matters, because the listener finishes the activity.
		locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, GetLocationActivity.class);
		return i;
	}

	private class myLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			Intent resultIntent = new Intent();
			System.out.println("flotest: locationtest: " + location.getLatitude() + "   " + location.getLongitude());
			// Each coordinate is checked on its own, so an override latitude can be paired with
			// the device longitude.
			if (Settings.getOverrideLatitude() != null) {
				resultIntent.putExtra("latitude", Settings.getOverrideLatitude());
			} else {
				resultIntent.putExtra("latitude", location.getLatitude());
			}
			if (Settings.getOverrideLongitude() != null) {
				resultIntent.putExtra("longitude", Settings.getOverrideLongitude());
			} else {
				resultIntent.putExtra("longitude", location.getLongitude());
			}
			
			// Set The Result in Intent
			setResult(RESULT_OK, resultIntent);

			// finish The activity
			finish();
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
