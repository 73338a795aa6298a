/*
 * Map screen that shows nearby venues returned by a server request together with the device's own
 * network-based position. getNearVenues sends the stored user name, password and an action name
 * through HttpConnection, and its handler parses the JSON reply into the shared venues list before
 * calling printPoints. The location listener stores each fix in myGeoPoint and also calls
 * printPoints. printPoints rebuilds every overlay from both pieces of state, so they can arrive in
 * either order. Location updates are registered in onCreate and onResume and removed in onPause,
 * and the back key sends a broadcast instead of closing the screen.
 */
package com.gartanor.wall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.CustomItemizedOverlay;
import com.gartanor.types.CustomOverlayItem;
import com.gartanor.types.Venue;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapTab extends MapActivity {

	public static final String TAG = "MapTab";
	/**
	 * Replaced by a new list on each request, filled by the response handler and read by
	 * printPoints.
	 */
	ArrayList<Venue> venues;
    private LocationManager myLocationManager;
    private LocationListener myLocationListener;
    
    private SharedPreferences mPrefs = null;

	// declarado a nivel global
	MapView map;
	List<Overlay> mapOverlays;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay2;
	Drawable drawable;
	Drawable drawable2;

	Context context = null;

	/**
	 * Stays null until the first location fix, and printPoints chooses how to centre the map from
	 * whether it is set.
	 */
	GeoPoint myGeoPoint = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		context = this;

		map = (MapView) findViewById(R.id.mapa);
		map.setBuiltInZoomControls(true);
		mapOverlays = map.getOverlays();

		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		myLocationListener = new MyLocationListener();

		// Register the listener with the Location Manager to receive location
		// updates
		myLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
		// onResume also calls this, so a fresh start sends two requests.
		getNearVenues();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops fixes while paused; onResume registers a new listener.
		myLocationManager.removeUpdates(myLocationListener);
		map.removeAllViews();
	}

	private void getNearVenues() 
	{
		// Form parameters: credentials read from the default preferences plus the server action
		// name.
		List<NameValuePair> Friends = new ArrayList<NameValuePair>();
		Friends.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		Friends.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		Friends.add(new BasicNameValuePair("accion", "garitos_cerca"));
		
		// The response handler fills this list again from each response.
		venues = new ArrayList<Venue>(0);
		venues.clear();

		// The Handler is bound to the calling thread's looper, which is the main thread, so
		// handleMessage can update the map and show toasts.
		HttpConnection connection = new HttpConnection(new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				JSONArray JSONvenueArray;
				JSONObject JSONvenue;
				// 1: error, 2: respuesta recibida
				if (msg.what == HttpConnection.DID_ERROR) 
				{
					Exception e = (Exception) msg.obj;
					// Only a fixed message is shown, whatever the exception is.
					throwInternetError(e);
				} else if (msg.what == HttpConnection.DID_SUCCEED) 
				{
					String response = (String) msg.obj;
					// This uses the venues field, so a late reply to an earlier request fills
					// whichever list is current.
					venues.clear();

					try {
						// parseamos los resultados
						JSONvenueArray = new JSONArray(response);

						for (int i = 0; i < JSONvenueArray.length(); i++) 
						{
							JSONvenue = JSONvenueArray.getJSONObject(i);
							// An element with "ok" equal to "0" ends parsing before printPoints
							// runs, so the map keeps its previous markers. If it is element 0,
							// venues stays empty.
							if (JSONvenue.has("ok") && JSONvenue.get("ok").equals("0")) 
							{
								tostada(getString(R.string.msg_error_no_venues_found));
								return;
							}
							Venue venue = new Venue();
							// Every key is read with getString, so a missing key throws
							// JSONException. The catch below then keeps the venues parsed so far
							// but skips printPoints.
							venue.setVenueID(JSONvenue.getString("id_garito"));
							venue.setVenueName(JSONvenue.getString("nombre"));
							venue.setStars(JSONvenue.getString("estrellas"));
							venue.setQR(JSONvenue.getString("qr"));
							venue.setDistance(JSONvenue.getString("distancia"));
							venue.setLat(JSONvenue.getString("lat"));
							venue.setLong(JSONvenue.getString("long"));
							// insertamos el garito en el ArrayList para luego
							// mostrarlo
							venues.add(venue);
						}
						printPoints();
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
		});
		connection.request(Friends);
	}

	@Override
	public void onResume() {
		super.onResume();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The tracking call runs on its own thread, not the main one.
				WallActivity.tracker.trackPageView("/MapTab");
			}
		}).start();
		getNearVenues();

		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// the listener onCreate registered is replaced here
		myLocationManager.removeUpdates(myLocationListener);

		myLocationListener = new MyLocationListener();

		// Register the listener with the Location Manager to receive location
		// updates
		myLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);

		map.setBuiltInZoomControls(true);
		mapOverlays = map.getOverlays();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public void printPoints() {
		// The extremes make the first venue set both the minimum and the maximum.
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;

		// Clearing first stops repeated calls from stacking overlays.
		mapOverlays.clear();

		drawable =  getResources().getDrawable(R.drawable.map_marker_blue);
		itemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(
				drawable, map);

		// Get the Lat/Lon from venues
		GeoPoint venuePoint;
		for (int i = 0; i < venues.size(); i++) 
		{
			float lat = Float.parseFloat(venues.get(i).getLat());
			float lng = Float.parseFloat(venues.get(i).getLong());
			// Degrees become the integer microdegrees that GeoPoint takes, e.g. 40.4168 becomes
			// 40416800.
			maxLat = Math.max((int) (lat * 1E6), maxLat);
			minLat = Math.min((int) (lat * 1E6), minLat);
			maxLon = Math.max((int) (lng * 1E6), maxLon);
			minLon = Math.min((int) (lng * 1E6), minLon);
			venuePoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			CustomOverlayItem overlayItem2 = new CustomOverlayItem(venuePoint,
					venues.get(i).getVenueName(),
					venues.get(i).getStars(), "");

			itemizedOverlay.addOverlay(overlayItem2);
			mapOverlays.add(itemizedOverlay);
		}

		// Get GPS Location
		if (myGeoPoint != null) 
		{
			// A separate overlay with a different marker holds the device position. The field now
			// points to it instead of the venue overlay.
			itemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(
					getResources().getDrawable(R.drawable.marker), map);
			venuePoint = new GeoPoint(myGeoPoint.getLatitudeE6(),
					myGeoPoint.getLongitudeE6());
			CustomOverlayItem overlayItem1 = new CustomOverlayItem(venuePoint,
					context.getString(R.string.msg_your_position), "-1", "");

			itemizedOverlay.addOverlay(overlayItem1);
			mapOverlays.add(itemizedOverlay);
		}

		MapController mc = map.getController();

		double fitFactor = 1.5;
		// With a known position the map only pans to it and keeps the current zoom; otherwise it
		// fits the venue bounds.
		if (myGeoPoint != null) 
		{
			mc.animateTo(myGeoPoint);
		} 
		else 
		{
			// The span is widened by 1.5 so edge markers stay inside the view, e.g. a latitude
			// span of 20000 becomes 30000.
			mc.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor),
					(int) (Math.abs(maxLon - minLon) * fitFactor));
			// Centres on the midpoint of the bounds, e.g. 40400000 and 40420000 give 40410000.
			mc.animateTo(new GeoPoint((maxLat + minLat) / 2,
					(maxLon + minLon) / 2));
		}
		// postInvalidate queues a redraw, so it also works from a non-UI thread.
		map.postInvalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes the key, so the default back action of finishing the activity
		// does not run.
		case KeyEvent.KEYCODE_BACK: // back
			Intent wallIntent = new Intent();
			wallIntent.setAction("com.gartanor.HOME");
			sendBroadcast(wallIntent);
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	public void tostada(String msg) 
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void throwInternetError(Exception e) 
	{
		tostada(this.getString(R.string.msg_cool_internet_error));
	}

	private class MyLocationListener implements LocationListener 
	{
		@Override
		public void onLocationChanged(Location argLocation) 
		{
			// Each fix is converted to microdegrees and triggers a full rebuild and re-centring of
			// the map.
			myGeoPoint = new GeoPoint(
					(int) (argLocation.getLatitude() * 1E6),
					(int) (argLocation.getLongitude() * 1E6));
			printPoints();
		}

		/**
		 * Provider and status changes are ignored; only new fixes matter.
		 */
		@Override
		public void onProviderDisabled(String provider) 
		{

		}

		@Override
		public void onProviderEnabled(String provider) 
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{

		}
	}
}
