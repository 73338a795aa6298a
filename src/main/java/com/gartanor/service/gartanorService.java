/*
 * A started service that runs two independent loops on the main thread. First, the update Runnable
 * broadcasts com.gartanor.UPDATE and then posts itself again. Second, locationReceiver switches
 * network location updates on at LOCSTART and off at LOCSTOP. Each fix goes into the default
 * preferences first, is read back from them into an HttpConnection request, and a DID_SUCCEED
 * reply becomes a LOCATED broadcast. onCreate starts the loop and registers the receiver;
 * onDestroy removes the loop, the receiver and any location updates, so nothing keeps running
 * after the service stops.
 */
package com.gartanor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs while the wall is open: asks UpdatesService for the user's updates (com.gartanor.UPDATE)
 * every UPDATE_PERIOD, and between LOCSTART and LOCSTOP follows the network location, storing
 * each fix, sending it to the server and then telling it with com.gartanor.LOCATED.
 */
public class gartanorService extends Service {

	/**
	 * Milliseconds: one minute between UPDATE broadcasts.
	 */
	private static final long UPDATE_PERIOD = 60 * 1000;

	private SharedPreferences mPrefs;
	private LocationManager locationManager;
	/**
	 * A field-initialised Handler binds to the looper of the thread that constructs the service,
	 * so update always runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run reposts itself, so the single post in onCreate keeps it going until removeCallbacks
	 * in onDestroy ends it.
	 */
	private final Runnable update = new Runnable() {
		public void run() {
			sendBroadcast(new Intent("com.gartanor.UPDATE"));
			handler.postDelayed(this, UPDATE_PERIOD);
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Stored before the request is built, because the request reads latitude, longitude
			// and accuracy back from the preferences in their string form rather than from
			// location.
			Preferences.setLastLocation(mPrefs, location.getLatitude(), location.getLongitude(),
					location.getAccuracy());
			List<NameValuePair> arrayGSM = new ArrayList<NameValuePair>();
			arrayGSM.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
			arrayGSM.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
			arrayGSM.add(new BasicNameValuePair("accion", "coordenadas"));
			arrayGSM.add(new BasicNameValuePair("latitud", Preferences.getLastLatitude(mPrefs)));
			arrayGSM.add(new BasicNameValuePair("longitud", Preferences.getLastLongitude(mPrefs)));
			arrayGSM.add(new BasicNameValuePair("error", Preferences.getLastAccuracy(mPrefs)));
			// A fresh Handler per fix receives the result; only DID_SUCCEED leads to LOCATED, and
			// any other outcome is dropped without a broadcast.
			new HttpConnection(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == HttpConnection.DID_SUCCEED)
						sendBroadcast(new Intent("com.gartanor.LOCATED"));
				}
			}).request(arrayGSM);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast first drops running updates, so LOCSTOP needs nothing more, and a
			// repeated LOCSTART leaves exactly one registration; zero minimum time and distance
			// pass on every network fix.
			locationManager.removeUpdates(locationListener);
			if (intent.getAction().equals("com.gartanor.LOCSTART"))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		IntentFilter filter = new IntentFilter("com.gartanor.LOCSTART");
		filter.addAction("com.gartanor.LOCSTOP");
		registerReceiver(locationReceiver, filter);
		// Posted rather than run directly, so the first UPDATE goes out from the looper after
		// onCreate returns.
		handler.post(update);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(update);
		unregisterReceiver(locationReceiver);
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service can only be started, never bound.
		return null;
	}
}
