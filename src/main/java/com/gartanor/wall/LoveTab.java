/*
 * Runs a portrait screen with two lists that share one ListActivity: people near the user and the
 * user's own flirts. A tab pair, a horizontal pager, pull-to-refresh and a "com.gartanor.LOVE"
 * broadcast switch between them. The `state` field decides which list a refresh, onResume or
 * semaphore change reloads. Each list is fetched as a JSON array through an HttpConnection whose
 * Handler callback turns the elements into Flirt objects, then binds a LoveAdapter or
 * ChatLoveAdapter. Status replies instead store a problem code in Preferences, and an
 * EmptyListAdapter fills the list. Dialogs edit the stored semaphore colour, animal, sentence and
 * preferences and send each change to the server.
 */
package com.gartanor.wall;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gartanor.adapters.ChatLoveAdapter;
import com.gartanor.adapters.EmptyListAdapter;
import com.gartanor.adapters.LoveAdapter;
import com.gartanor.friends.FriendManager;
import com.gartanor.friends.InvitationsFromLovers;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.preferences.PreferencesActivity;
import com.gartanor.types.Flirt;
import com.gartanor.types.ImageAdapter;
import com.gartanor.widgets.HorizontalPager;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoveTab extends ListActivity {

	/**
	 * Pull-to-refresh list; the response handlers and throwInternetError call onRefreshComplete on
	 * it to end the refresh indicator.
	 */
	PullToRefreshListView mPullRefreshPeopleNear;

	private SharedPreferences mPrefs = null;

	/**
	 * Replaced by a new list before each people-near request and filled from the response;
	 * refreshPeopleInVenueList binds it.
	 */
	ArrayList<Flirt> peopleNearList;

	/**
	 * Either parsed from the flirts response or read from the cache; refreshLovesList treats null
	 * as "no list" and falls back to the stored problem code.
	 */
	ArrayList<Flirt> loveList;

	EmptyListAdapter emptyAdapter;
	/**
	 * Adapter for the flirts list; loveAdapterV below backs the people-near list.
	 */
	ChatLoveAdapter loveAdapter;
	LoveAdapter loveAdapterV;

	FriendManager friendmanager = null;

	/**
	 * Guard that keeps showLovePreferencesDialog from opening a second dialog; it is cleared by
	 * cancel or by a colour choice.
	 */
	boolean showingprefs = false;

	/**
	 * Last 0-based gallery position picked in either dialog; it is stored 1-based, so position 4
	 * is saved as "5".
	 */
	int animal_position = 0;

	ImageView semaforo;
	ImageView animal;

	HorizontalPager realViewSwitcher;

	LinearLayout tabLeft;

	TextView tabRight;

	/**
	 * Which pager page was last shown (0 people near, 1 flirts); onScreenSwitched flips on this
	 * value instead of the screen index it receives.
	 */
	int lastscreen = 0;
	Receiver receiver = null;

	/**
	 * 0 = people near, 1 = flirts, 2 = no tab highlighted; read by pull-to-refresh, onResume and
	 * sendSemaphoreInfo to choose what to reload.
	 */
	int state = 0;

	public static final String TAG = "LoveTab";


	/**
	 * Set to this in onCreate; the Handler callbacks and dialogs use it for strings and
	 * broadcasts.
	 */
	Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.venue);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must be loaded before showSemaphore and getPeopleNear below, since both read mPrefs
		// immediately.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Friends manager
		friendmanager = new FriendManager(this);

		semaforo = (ImageView) this.findViewById(R.id.semaforo);

		animal = (ImageView) this.findViewById(R.id.animal);


		peopleNearList = new ArrayList<Flirt>();
		loveList = new ArrayList<Flirt>();

		context = this;

		tabLeft = (LinearLayout) findViewById(R.id.t1);
		tabLeft.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				setState(0);

				state = 0;

				// Clears the old rows first; getPeopleNear then installs its own empty stub until
				// the response arrives.
				setListAdapter(null);
				getPeopleNear();
			}
		});

		tabRight = (TextView) findViewById(R.id.t2);
		tabRight.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				setState(1);

				state = 1;

				setListAdapter(null);

				// The tab shows only the cached flirts and makes no request, unlike the pager
				// switch, which also calls getMyFlirts.
				setLoveFromCache();
			}
		});

		// Now Setup the PullToRefreshListView
		mPullRefreshPeopleNear = (PullToRefreshListView) this.findViewById(R.id.pull_refresh_people_near);
		// On the people-near tab, a refresh first asks location receivers to start (the same
		// broadcast onResume uses) and then refetches; on any other state it refetches flirts.
		mPullRefreshPeopleNear.setOnRefreshListener(new OnRefreshListener() {

			public void onRefresh() {
				// Do work to refresh the list here.

				if(state == 0){
					Intent locstart = new Intent();
					locstart.setAction("com.gartanor.LOCSTART");
					sendBroadcast(locstart);
					getPeopleNear();
				}
				else{
					getMyFlirts();
				}

			}
		});

		// Draws the semaphore and animal icons from the stored preferences before any network data
		// arrives.
		showSemaphore();

		//Set state to "people near"
		setState(0);

		// Get the people near me from web services !!!
		getPeopleNear();

		// Prefills loveList from the cached flirts response so the flirts tab has data before its
		// first request.
		loveList = Preferences.getCacheFlirts(mPrefs);

		receiver = new Receiver();
		// Paired with unregisterReceiver in onDestroy. Every "com.gartanor.LOVE" broadcast while the
		// activity exists switches to the flirts tab and refetches.
		registerReceiver(receiver, new IntentFilter("com.gartanor.LOVE"));

		((TextView) findViewById(R.id.countermsg)).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
			}


		});

		((TextView) findViewById(R.id.semaphoremsg)).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// Acts only while the message shows the network-off text that getPeopleNear sets;
				// any other message on this view ignores the click.
				if(((TextView) findViewById(R.id.semaphoremsg)).getText().toString().equals(getString(R.string.msg_error_network_off))){
					Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// On return to this activity, onResume runs getPeopleNear again, which
					// re-checks the network provider.
					startActivityForResult(i, 0);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			}


		});

		realViewSwitcher = (HorizontalPager) findViewById(R.id.horizontal_pager);
		realViewSwitcher.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {

			public void onScreenSwitched(int screen) {
				// Toggle: with lastscreen 0 the first switch goes to flirts and sets 1; the next
				// switch returns to people near and sets 0.
				if(lastscreen == 1){
					//First screen
					setState(0);
					setListAdapter(null);

					getPeopleNear();

					lastscreen = 0;
				}
				else{
					//Second screen
					setState(1);
					setListAdapter(null);

					setLoveFromCache();

					getMyFlirts();

					lastscreen = 1;
				}
			}
		});

		animal.setOnClickListener(new OnClickListener(){


			public void onClick(View v) {
				showAnimalDialog();
			}


		});

		semaforo.setOnClickListener(new OnClickListener(){


			public void onClick(View v) {
				showSemaphoreDialog();
			}


		});


		// Opens the invitations screen; nothing here reloads on return beyond what onResume does.
		findViewById(R.id.add_flirts).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

				Intent intent = new Intent(LoveTab.this, InvitationsFromLovers.class);
				startActivity(intent);

			}
		});

	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Guard for the case where onCreate failed before the receiver was created and registered.
		if (receiver != null) unregisterReceiver(receiver);

	}



	@Override
	public void onResume() {
		super.onResume();
		showSemaphore();

		// A stored venue name equal to this literal triggers the location-start broadcast; onPause
		// always sends the matching stop broadcast.
		String venue_name = Preferences.getLastVenueName(mPrefs);
		if(venue_name.equals("Zona fuera de gartanor")){
			//Start the location			
			Log.d(TAG, "Arranco la localizacion GPS...");
			Intent locstart = new Intent();
			locstart.setAction("com.gartanor.LOCSTART");
			sendBroadcast(locstart);
		}

		// On the flirts tab, refetches only when there is no cached list and otherwise keeps what
		// is shown; on any other state, people near is always refetched.
		if (state==1){

			ArrayList<Flirt> p = Preferences.getCacheFlirts(mPrefs);

			if (p==null) getMyFlirts();
		}else {
			getPeopleNear();
		}
	}

	/**
	 * Records the state and restyles the two tabs; states 0 and 1 also report a page view, and
	 * state 2 only clears both highlights.
	 */
	public void setState(int st) {

		this.state = st;

		switch (state) {

		case 0:
			tabLeft.setBackgroundResource(R.drawable.nav_left_pressed);
			tabRight.setBackgroundResource(R.drawable.nav_right);
			tabRight.setTextColor(Color.parseColor("#bababa"));
			// The page-view call runs on a new thread so it is not made on the UI thread.
			new Thread( new Runnable() {
				public void run() {
					WallActivity.tracker.trackPageView("/PeopleNearTab");
				}
			}).start();
			break;
		case 1:
			tabLeft.setBackgroundResource(R.drawable.nav_left);
			tabRight.setBackgroundResource(R.drawable.nav_right_pressed);
			tabRight.setTextColor(Color.parseColor("#bababa"));
			new Thread( new Runnable() {
				public void run() {
					WallActivity.tracker.trackPageView("/MyFlirtsTab");
				}
			}).start();
			break;	
		case 2: //Nothing selected at all...
			tabRight.setBackgroundResource(R.drawable.framebackground);
			tabLeft.setBackgroundResource(R.drawable.framebackground);
			tabRight.setTextColor(Color.parseColor("#bababa"));
			break;
		}
	}

	/**
	 * Shows the profile-view counter, installs a stub list and, when the network location provider
	 * is on, requests people near. The Handler callback parses the reply, binds the list and then
	 * sends the stored coordinates.
	 */
	public void getPeopleNear() {

		((TextView) this.findViewById(R.id.countermsg)).setText(context.getString(R.string.msg_wall_views) + ": " + Preferences.getNumberOfMyProfileViews(mPrefs));

		//Place an empty stub
		setListAdapter(new EmptyListAdapter(this,10));

		//Check if location is enabled in order to enable or disable flirt button

		if (!checkGeoLocation()){
			((TextView) this.findViewById(R.id.semaphoremsg)).setText(this.getString(R.string.msg_error_network_off));
			// No request follows on this path, so the refresh indicator is ended here and the list
			// gets the code-2 empty adapter.
			findViewById(R.id.semaphoremsg).setVisibility(View.VISIBLE);

			this.mPullRefreshPeopleNear.onRefreshComplete();
			getListView().setDivider(this.getResources().getDrawable(R.drawable.transparent_color));
			setListAdapter(new EmptyListAdapter(this,2));
		}
		else{

			// Every request in this class starts with the stored nick and password plus an
			// "accion" value naming the operation.
			List<NameValuePair> arrayPeopleNear = new ArrayList<NameValuePair>();
			arrayPeopleNear.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
			arrayPeopleNear.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
			arrayPeopleNear.add(new BasicNameValuePair("accion", "ligar")); 


			peopleNearList = new ArrayList<Flirt>();

			//Make the connection
			HttpConnection love_conn = new HttpConnection(new Handler() {
				//do something when the request has been finished AND an answer has been received


				@Override
				public void handleMessage(Message message) {
					// A transport failure only toasts and ends the refresh; the stub adapter stays
					// in place.
					if (message.what == HttpConnection.DID_ERROR) {
						//Exception
						throwInternetError((Exception) message.obj);

					} else if (message.what == HttpConnection.DID_SUCCEED) {
						String response = (String) message.obj;
						try {

							// A reply that is not a JSON array throws here and ends in the catch
							// block.
							JSONArray JSONArrayPeopleNear = new JSONArray(response);

							// Clear the list to start fresh
							peopleNearList.clear();

							showSemaphore();
							for (int i = 0; i < JSONArrayPeopleNear.length(); i++) {

								JSONObject JSONGuy = JSONArrayPeopleNear.getJSONObject(i);

								// An element with "ok" is a status reply: its code is stored,
								// acted on and the handler returns, skipping the count, list
								// binding and coordinate send. Code 0 opens the preferences
								// dialog, 1 shows the semaphore message, 2 shows the counter; any
								// other code leaves the stub list.
								if (JSONGuy.has("ok")) {

									Preferences.setProblemOfFlirts(mPrefs, JSONGuy.getString("ok"));

									mPullRefreshPeopleNear.onRefreshComplete();


									if (JSONGuy.getString("ok").equals("0")) {

										 //Show preferences
										showLovePreferencesDialog();   

										((TextView) findViewById(R.id.semaphoremsg)).setVisibility(View.GONE);
										((TextView) findViewById(R.id.countermsg)).setVisibility(View.VISIBLE);

									}
									else if (JSONGuy.getString("ok").equals("1")) {

										((TextView) findViewById(R.id.semaphoremsg)).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.countermsg)).setVisibility(View.GONE);

										getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));

										setListAdapter(new EmptyListAdapter(LoveTab.this,2));

									}else if (JSONGuy.getString("ok").equals("2")) {

										((TextView) findViewById(R.id.semaphoremsg)).setVisibility(View.GONE);
										((TextView) findViewById(R.id.countermsg)).setVisibility(View.VISIBLE);

										getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));

										setListAdapter(new EmptyListAdapter(LoveTab.this,2));

									}
									return;
								}


								// The distance arrives as a string; text after the first dot is
								// dropped, so "123.45" becomes "123". A dot at index 0 is not cut,
								// and parseInt then throws into the catch.
								String distancia = JSONGuy.getString("distancia");

								// Drop the decimal part
								if (JSONGuy.getString("distancia").indexOf(".") > 0) distancia = distancia.substring(0, JSONGuy.getString("distancia").indexOf("."));

								String distanceshown = "";

								// Buckets the integer into one of ten labels by upper bounds 5,
								// 100, 500, 1000, 2000, 3000, 4000, 5000 and 15000; for example
								// 250 fails the first two tests and gets msg_distance_3, and 15000
								// or more gets msg_distance_10.
								if (Integer.parseInt(distancia)<5) distanceshown = context.getString(R.string.msg_distance_1);
								else if (Integer.parseInt(distancia)<100) distanceshown = context.getString(R.string.msg_distance_2);
								else if (Integer.parseInt(distancia)<500) distanceshown = context.getString(R.string.msg_distance_3);
								else if (Integer.parseInt(distancia)<1000) distanceshown = context.getString(R.string.msg_distance_4);
								else if (Integer.parseInt(distancia)<2000) distanceshown = context.getString(R.string.msg_distance_5);
								else if (Integer.parseInt(distancia)<3000) distanceshown = context.getString(R.string.msg_distance_6);
								else if (Integer.parseInt(distancia)<4000) distanceshown = context.getString(R.string.msg_distance_7);
								else if (Integer.parseInt(distancia)<5000) distanceshown = context.getString(R.string.msg_distance_8);
								else if (Integer.parseInt(distancia)<15000) distanceshown = context.getString(R.string.msg_distance_9);
								else distanceshown = context.getString(R.string.msg_distance_10);

								// Built from nick, semaforo, the distance label, mensaje, perfil
								// and id; a missing key throws into the catch.
								Flirt pivonazo = new Flirt(
										JSONGuy.getString("nick"),
										JSONGuy.getString("semaforo"),
										distanceshown,
										JSONGuy.getString("mensaje"),
										JSONGuy.getString("perfil"),
										JSONGuy.getString("id"));

								peopleNearList.add(pivonazo);
							}

							// The count is stored as a string, so an empty array stores "0" and
							// binds an empty LoveAdapter.
							Preferences.setNearPeople(mPrefs, String.valueOf(peopleNearList.size()));

							refreshPeopleInVenueList();
							// Coordinates are sent only after a successful list reply, not after
							// status replies or errors.
							sendGSMCoordinates();

							mPullRefreshPeopleNear.onRefreshComplete();

						}   catch (Exception e)
						{
							//Server error
							throwInternetError(e);
							mPullRefreshPeopleNear.onRefreshComplete();
							getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
							setListAdapter(new EmptyListAdapter(LoveTab.this,2));
						}
					}
				}
			});

			love_conn.request(arrayPeopleNear);
		}

	}

	/**
	 * Only the network location provider is checked; GPS being on alone still counts as location
	 * off here.
	 */
	private boolean checkGeoLocation() {
		//Check Geolocation
		LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}


	/**
	 * Reloads loveList from the cached response with no request; a null result makes
	 * refreshLovesList act on the stored problem code.
	 */
	private void setLoveFromCache() {
		loveList = Preferences.getCacheFlirts(mPrefs);

		this.refreshLovesList();

	}


	/**
	 * Requests the user's flirts. Element 0 is a header, either an "ok" status or a "total";
	 * elements from index 1 on become Flirt rows with their "horas" set, and the list is then
	 * bound and coordinates sent.
	 */
	public void getMyFlirts() {

		((TextView) this.findViewById(R.id.countermsg)).setText(context.getString(R.string.msg_wall_views) + ": " + Preferences.getNumberOfMyProfileViews(mPrefs));

		List<NameValuePair> arrayPeopleNear = new ArrayList<NameValuePair>();
		arrayPeopleNear.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayPeopleNear.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayPeopleNear.add(new BasicNameValuePair("accion", "lista_ligues"));

		// A fresh empty list; if the reply is a status, it stays empty and unbound, because
		// refreshLovesList is not called on that path.
		loveList = new ArrayList<Flirt>();


		//Make the connection
		HttpConnection love_conn = new HttpConnection(new Handler() {
			//do something when the request has been finished AND an answer has been received


			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					// Internet error
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

					String response = (String) message.obj;

					// The raw reply is cached before parsing, so status and malformed replies are
					// cached too; setLoveFromCache and onResume later read this cache.
					Preferences.setCacheFlirts(mPrefs,response);

					try {
						JSONArray JSONArrayPeopleNear = new JSONArray(response);

						// An empty array throws here, so it is reported as an internet error
						// rather than shown as an empty list.
						JSONObject JSONGuy = JSONArrayPeopleNear.getJSONObject(0);

						if (JSONGuy.has("ok")) {

							// Stores the code for refreshLovesList to act on later; the list on
							// screen is not changed.
							Preferences.setProblemOfFlirts(mPrefs, JSONGuy.getString("ok"));
							mPullRefreshPeopleNear.onRefreshComplete();

						} else {

							Preferences.setMaxLovesAchieved(mPrefs, JSONGuy.getString("total"));

							// Starts at 1 because index 0 holds the header object.
							for (int i = 1; i < JSONArrayPeopleNear.length(); i++) {

								JSONGuy = JSONArrayPeopleNear.getJSONObject(i);

								Flirt pivonazo = new Flirt(
										JSONGuy.getString("nick"),
										JSONGuy.getString("perc2end"),
										"",
										JSONGuy.getString("mensaje"),
										JSONGuy.getString("perfil"),
										JSONGuy.getString("id"));
								pivonazo.setHoras(JSONGuy.getString("horas"));
								loveList.add(pivonazo);

							}

							mPullRefreshPeopleNear.onRefreshComplete();
							refreshLovesList();

							sendGSMCoordinates();
						}

					}   catch (Exception e)
					{
						throwInternetError(e);
					}

				}
			}
		});

		love_conn.request(arrayPeopleNear);
	}

	/**
	 * Reports the last stored latitude, longitude and accuracy; a successful reply is ignored and
	 * only errors toast.
	 */
	public void sendGSMCoordinates() {

		List<NameValuePair> arrayGSM = new ArrayList<NameValuePair>(4);
		arrayGSM.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayGSM.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayGSM.add(new BasicNameValuePair("accion", "coordenadas"));
		arrayGSM.add(new BasicNameValuePair("latitud", Preferences.getLastLatitude(mPrefs)));
		arrayGSM.add(new BasicNameValuePair("longitud", Preferences.getLastLongitude(mPrefs)));
		arrayGSM.add(new BasicNameValuePair("error", Preferences.getLastAccuracy(mPrefs)));



		//Make the connection
		HttpConnection love_conn = new HttpConnection(new Handler() {
			//do something when the request has been finished AND an answer has been received
			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {


				}
			}

		});
		love_conn.request(arrayGSM);

	}


	/**
	 * Binds loveList: a non-empty list gets ChatLoveAdapter with a gray divider and an empty list
	 * gets the code-3 empty adapter. With null, it reads the stored problem code and resets it to
	 * "", so each code acts once: 0 opens preferences, 1 toasts and opens the semaphore dialog, 2
	 * shows the code-3 empty list, anything else does nothing.
	 */
	public void refreshLovesList() {

		if (loveList!=null){
			if (loveList.size()>0){
				loveAdapter = new ChatLoveAdapter(this, loveList);
				getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
				setListAdapter(loveAdapter);

			}
			else{
				getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
				setListAdapter(new EmptyListAdapter(this,3));
			}
		}else{


			String error = Preferences.getProblemOfFlirts(mPrefs);
			Preferences.setProblemOfFlirts(mPrefs, "");

			if (error.equals("0")) {
				//Show flirt preferences

				showLovePreferencesDialog();   
			}
			else if (error.equals("1")) {
				//Show semaphore error
				tostada(context.getString(R.string.msg_error_semaphore));

				showSemaphoreDialog();
			}
			else if (error.equals("2")) {

				getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
				setListAdapter(new EmptyListAdapter(this,3));

			}

		}
	}

	public void tostada(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The exception is not inspected; every error path ends the refresh indicator and shows the
	 * same toast.
	 */
	public void throwInternetError(Exception e) {
		mPullRefreshPeopleNear.onRefreshComplete();
		tostada(this.getString(R.string.msg_cool_internet_error));
	}

	/**
	 * Binds peopleNearList with the counter visible. For null it reads and resets the problem code
	 * like refreshLovesList, except that code 1 only shows the semaphore message and code 2 uses
	 * the code-2 empty adapter.
	 */
	public void refreshPeopleInVenueList() {


		if (peopleNearList!=null){

			findViewById(R.id.semaphoremsg).setVisibility(View.GONE);
			findViewById(R.id.countermsg).setVisibility(View.VISIBLE);

			loveAdapterV = new LoveAdapter(this, peopleNearList);

			getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
			setListAdapter(loveAdapterV);
		}else{

			String error = Preferences.getProblemOfFlirts(mPrefs);
			Preferences.setProblemOfFlirts(mPrefs, "");

			if (error.equals("0")) {
				//Show UI to configure Flirt preferences								
				findViewById(R.id.semaphoremsg).setVisibility(View.GONE);
				findViewById(R.id.countermsg).setVisibility(View.VISIBLE);
				showLovePreferencesDialog();
			}
			else if (error.equals("1")) {
				//Show semaphore
				((TextView) findViewById(R.id.semaphoremsg)).setVisibility(View.VISIBLE);
				findViewById(R.id.countermsg).setVisibility(View.GONE);
			}
			else if (error.equals("2")) {
				findViewById(R.id.semaphoremsg).setVisibility(View.GONE);
				findViewById(R.id.countermsg).setVisibility(View.VISIBLE);
				getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
				setListAdapter(new EmptyListAdapter(this,2));
			}

		}
	}

	@Override
	public void onPause(){

		super.onPause();

		//Stop the location
		Log.d(TAG, "Paro la localizacion GPS por si acaso...");
		// Pairs with the start broadcasts from onResume and pull-to-refresh, so location is asked
		// to stop whenever the screen leaves the foreground.
		Intent locstop = new Intent();
		locstop.setAction("com.gartanor.LOCSTOP");
		sendBroadcast(locstop);

	}


	/**
	 * Back is consumed. Instead of finishing this activity, it asks "com.gartanor.HOME" receivers to
	 * show the home screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//Show homescreen when pressing the back button
			Intent i = new Intent();
			i.setAction("com.gartanor.HOME");
			sendBroadcast(i);
			return true;
		}
		// Keys other than back get the default handling.
		return super.onKeyDown(keyCode, event);
	}


	public void showLovePreferencesDialog() {

		// The return leaves an open dialog alone. Closing by back or outside touch clears the flag.
		if (showingprefs == false){
			showingprefs = true;
		} else return;

		// A wizard of five stacked panels in one dialog: buttons 1 to 4 hide one panel and show
		// the next, and a colour tap on the last panel saves, sends and closes.
		final Dialog dialog = new Dialog(this,R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.select_sex);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				showingprefs = false;
			}
		});

		final RelativeLayout l1 = (RelativeLayout) dialog.findViewById(R.id.tab1);
		final RelativeLayout l2 = (RelativeLayout) dialog.findViewById(R.id.tab2);
		final RelativeLayout l3 = (RelativeLayout) dialog.findViewById(R.id.tab3);
		final RelativeLayout l4 = (RelativeLayout) dialog.findViewById(R.id.tab4);
		final RelativeLayout l5 = (RelativeLayout) dialog.findViewById(R.id.tab5);

		final RadioButton r1 = (RadioButton) dialog.findViewById(R.id.chksex1);
		final RadioButton r2 = (RadioButton) dialog.findViewById(R.id.chksex2);
		final RadioButton r3 = (RadioButton) dialog.findViewById(R.id.chksex3);
		final RadioButton r4 = (RadioButton) dialog.findViewById(R.id.chksex4);

		final EditText txt1 = (EditText) dialog.findViewById(R.id.txtMessageLove);


		View b0 = dialog.findViewById(R.id.buttonOk1);
		b0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				l1.setVisibility(View.GONE);
				l2.setVisibility(View.VISIBLE);

			}
		} );        

		View b = dialog.findViewById(R.id.buttonOk2);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Advances only if a radio is checked; each radio stores a fixed sex/likes pair:
				// r1 "0"/"1", r2 "1"/"0", r3 "0"/"0", r4 "1"/"1".
				if (r1.isChecked() || r2.isChecked() || r3.isChecked() || r4.isChecked()){

					l2.setVisibility(View.GONE);
					l3.setVisibility(View.VISIBLE);

					if (r1.isChecked()){
						Preferences.setUserSex(mPrefs,"0");
						Preferences.setUserLikes(mPrefs,"1");

					}else if (r2.isChecked()){
						Preferences.setUserSex(mPrefs,"1");
						Preferences.setUserLikes(mPrefs,"0");

					}else if (r3.isChecked()){
						Preferences.setUserSex(mPrefs,"0");
						Preferences.setUserLikes(mPrefs,"0");

					}else if (r4.isChecked()){
						Preferences.setUserSex(mPrefs,"1");
						Preferences.setUserLikes(mPrefs,"1");
					}

				}else{

					// With nothing checked, the wizard stays on panel 2.
					tostada(getString(R.string.msg_error_select_gendre));

				}       

			}
		} );
		
		View b3 = dialog.findViewById(R.id.buttonOk3);
		b3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				
				l3.setVisibility(View.GONE);
				l4.setVisibility(View.VISIBLE);
				
				// Stores the gallery pick 1-based and sends the sex values chosen on panel 2; the
				// next panel's text is prefilled with the sentence for that animal.
				Preferences.setLoveAnimal(mPrefs, String.valueOf(animal_position+1));
				sendLovePrefs();
				txt1.setText(Preferences.getAnimalSentence(LoveTab.this.animal_position, mPrefs));               

			}
		} );
		
		View b4 = dialog.findViewById(R.id.buttonOk4);
		b4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// The message is only stored here; sendLoveState sends it once a colour is chosen.
				Preferences.setLoveMessage(mPrefs, txt1.getText().toString());
				l4.setVisibility(View.GONE);
				l5.setVisibility(View.VISIBLE);
							   

			}
		} );


		final TextView txtayuda = (TextView) dialog.findViewById(R.id.txtayuda);
		// The stored animal is 1-based, so 1 is subtracted for the 0-based sentence lookup; a
		// non-numeric value throws NumberFormatException.
		txtayuda.setText(Preferences.getAnimalSentence(Integer.parseInt(Preferences.getLoveAnimal(mPrefs)) - 1,mPrefs));

		final Gallery emoticonos = (Gallery) dialog.findViewById(R.id.emoticons);
		int g = Integer.parseInt(Preferences.getLoveAnimal(mPrefs));

		emoticonos.setAdapter(new ImageAdapter(LoveTab.this));
		emoticonos.setSelection(g-1);

		emoticonos.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Keeps the chosen position for button 3 and updates the helper sentence.
				animal_position = position;
				txtayuda.setText(Preferences.getAnimalSentence(position, mPrefs));

			}

			public void onNothingSelected(AdapterView<?> parent) {
				//Nada
			}
		});

		emoticonos.bringToFront();


		ImageView red = (ImageView) dialog.findViewById(R.id.red);
		ImageView orange = (ImageView) dialog.findViewById(R.id.orange);
		ImageView green = (ImageView) dialog.findViewById(R.id.green);

		// Each colour stores enabled (false only for red) and code "0", "1" or "2", broadcasts and
		// redraws, then sends message, semaphore and avatar flag. The flag is cleared by hand
		// because dismiss does not run the cancel listener.
		red.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Preferences.setLoveEnabled(mPrefs, false);
				Preferences.setLoveSemaphore(mPrefs, "0");

				refreshSemaphore();

				sendLoveState();

				showingprefs = false;

				dialog.dismiss();


			}
		});

		orange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Preferences.setLoveEnabled(mPrefs, true);
				Preferences.setLoveSemaphore(mPrefs, "1");

				refreshSemaphore();

				sendLoveState();

				showingprefs = false;

				dialog.dismiss();

			}
		});

		green.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Preferences.setLoveEnabled(mPrefs, true);
				Preferences.setLoveSemaphore(mPrefs, "2");

				refreshSemaphore();

				sendLoveState();

				showingprefs = false;

				dialog.dismiss();

			}
		});

		dialog.show();
		
	}        
	
	
	/**
	 * Sends the stored sex and wanted-sex values; only errors are reported.
	 */
	public void sendLovePrefs() {
		
		List<NameValuePair> arrayLovePrefs = new ArrayList<NameValuePair>();

		arrayLovePrefs.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLovePrefs.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLovePrefs.add(new BasicNameValuePair("accion", "sexo_quebusco"));

		arrayLovePrefs.add(new BasicNameValuePair("sexo", Preferences.getUserSex(mPrefs)));
		arrayLovePrefs.add(new BasicNameValuePair("sexodeseado", Preferences.getUserLikes(mPrefs)));

		HttpConnection love_conn = new HttpConnection(new Handler() {
			
			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

				}
			}
		});

		love_conn.request(arrayLovePrefs);
		
	}

	/**
	 * Sends three independent requests: the love message, the semaphore code and the show-photo
	 * flag. For each one, a reply of "0" toasts a send error.
	 */
	public void sendLoveState(){

		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();

		arrayLoveInfo.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion", "mensaje_ligar"));

		arrayLoveInfo.add(new BasicNameValuePair("mensaje_ligar", Preferences.getLoveMessage(mPrefs)));

		HttpConnection love_conn = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

					String response = (String) message.obj;
					if (response.equals("0")) tostada(getString(R.string.msg_error_sending_love));
				}
			}
		});

		love_conn.request(arrayLoveInfo);

		List<NameValuePair> arrayLoveInfo2 = new ArrayList<NameValuePair>();

		arrayLoveInfo2.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLoveInfo2.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLoveInfo2.add(new BasicNameValuePair("accion", "semaforo"));

		// When love is disabled, "0" is sent whatever colour is stored.
		if (Preferences.getLoveEnabled(mPrefs))
			arrayLoveInfo2.add(new BasicNameValuePair("semaforo", Preferences.getLoveSemaphore(mPrefs)));
		else
			arrayLoveInfo2.add(new BasicNameValuePair("semaforo", "0"));

		HttpConnection love_conn2 = new HttpConnection(new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

					String response = (String) message.obj;
					if (response.equals("0")) tostada(getString(R.string.msg_error_sending_love));
				}
			}
		});

		love_conn2.request(arrayLoveInfo2);

		List<NameValuePair> arrayLoveInfo3 = new ArrayList<NameValuePair>();

		arrayLoveInfo3.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLoveInfo3.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLoveInfo3.add(new BasicNameValuePair("accion", "mostrar_foto"));

		// The flag is sent as "1" or "0" from the stored boolean.
		if (Preferences.getLoveShowAvatar(mPrefs))
			arrayLoveInfo3.add(new BasicNameValuePair("mostrar_foto", "1"));
		else
			arrayLoveInfo3.add(new BasicNameValuePair("mostrar_foto", "0"));

		HttpConnection love_conn3 = new HttpConnection(new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

					String response = (String) message.obj;
					if (response.equals("0")) tostada(getString(R.string.msg_error_sending_love));
				}
			}
		});



		love_conn3.request(arrayLoveInfo3);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		// A single menu item; onMenuItemSelected matches it by title.
		menu.add(context.getString(R.string.configure)).setIcon(R.drawable.gears);
		return super.onCreateOptionsMenu(menu);

	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Matches by title text, so any item whose title contains the configure string opens the
		// preferences screen.
		if(item.getTitle().toString().contains(context.getString(R.string.configure))){

			Intent i = new Intent(this, PreferencesActivity.class);
			i.setAction("android.intent.action.MAIN");
			startActivityForResult(i, 69);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);


		}


		// Reports every item as handled, without calling super.
		return true;
	}

	/**
	 * Same three colours as the preferences dialog. This version sends only the semaphore and
	 * redraws, without the "com.gartanor.REFRESH" broadcast.
	 */
	public void showSemaphoreDialog() {

		// Cancelable by back; unlike the preferences dialog, outside touches are not set to cancel
		// it.
		final Dialog dialog = new Dialog(this,R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.semaphore);

		dialog.setCancelable(true);

		ImageView red = (ImageView) dialog.findViewById(R.id.red);
		ImageView orange = (ImageView) dialog.findViewById(R.id.orange);
		ImageView green = (ImageView) dialog.findViewById(R.id.green);

		red.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Preferences.setLoveEnabled(mPrefs, false);
				Preferences.setLoveSemaphore(mPrefs, "0");

				// The icon is redrawn from the new stored value right away and again when the
				// server confirms.
				sendSemaphoreInfo();

				showSemaphore();

				dialog.dismiss();


			}
		});

		orange.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Preferences.setLoveEnabled(mPrefs, true);
				Preferences.setLoveSemaphore(mPrefs, "1");

				sendSemaphoreInfo();

				showSemaphore();

				dialog.dismiss();

			}
		});

		green.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Preferences.setLoveEnabled(mPrefs, true);
				Preferences.setLoveSemaphore(mPrefs, "2");

				sendSemaphoreInfo();

				showSemaphore();

				dialog.dismiss();

			}
		});

		dialog.show();

	}

	/**
	 * Sends the semaphore code ("0" when disabled). On success it redraws the icons and, only
	 * while the people-near tab is active, refetches that list.
	 */
	private void sendSemaphoreInfo() {
		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();

		arrayLoveInfo.clear();
		arrayLoveInfo.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion", "semaforo"));

		if (Preferences.getLoveEnabled(mPrefs))
			arrayLoveInfo.add(new BasicNameValuePair("semaforo", Preferences.getLoveSemaphore(mPrefs)));
		else
			arrayLoveInfo.add(new BasicNameValuePair("semaforo", "0"));

		HttpConnection love_conn = new HttpConnection(new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

					showSemaphore();

					if (state == 0){
						getPeopleNear();
					}

				}
			}
		});

		love_conn.request(arrayLoveInfo);
	}


	/**
	 * Tells "com.gartanor.REFRESH" receivers the love settings changed, then redraws this screen's
	 * icons.
	 */
	private void refreshSemaphore() {

		Intent i = new Intent();
		i.setAction("com.gartanor.REFRESH");
		sendBroadcast(i);
		showSemaphore();
	}


	/**
	 * Codes "0", "1" and "2" pick red, orange or green; any other value leaves the previous image.
	 * The animal icon is always redrawn.
	 */
	private void showSemaphore() {

		if(Preferences.getLoveSemaphore(mPrefs).equals("0")) semaforo.setImageResource(R.drawable.love_red);
		else if(Preferences.getLoveSemaphore(mPrefs).equals("1")) semaforo.setImageResource(R.drawable.love_orange);
		else if(Preferences.getLoveSemaphore(mPrefs).equals("2")) semaforo.setImageResource(R.drawable.love_green);

		animal.setImageResource(getMyPerfil());

	}


	/**
	 * Maps the stored 1-based animal to one of 24 drawables: "7" gives 6, which returns emo7.
	 * Values outside 1 to 24 fall back to emo1, and a non-numeric value throws
	 * NumberFormatException.
	 */
	private int getMyPerfil() {

		int numperfil = Integer.parseInt(Preferences.getLoveAnimal(mPrefs)) - 1;

		switch(numperfil){

		case 0:

			return R.drawable.emo1;

		case 1:

			return R.drawable.emo2;


		case 2:

			return R.drawable.emo3;


		case 3:

			return R.drawable.emo4;


		case 4:

			return R.drawable.emo5;


		case 5:

			return R.drawable.emo6;


		case 6:

			return R.drawable.emo7;


		case 7:

			return R.drawable.emo8;


		case 8:

			return R.drawable.emo9;


		case 9:

			return R.drawable.emo10;


		case 10:

			return R.drawable.emo11;


		case 11:

			return R.drawable.emo12;


		case 12:

			return R.drawable.emo13;


		case 13:

			return R.drawable.emo14;


		case 14:

			return R.drawable.emo15;


		case 15:

			return R.drawable.emo16;


		case 16:

			return R.drawable.emo17;


		case 17:

			return R.drawable.emo18;


		case 18:

			return R.drawable.emo19;


		case 19:

			return R.drawable.emo20;


		case 20:

			return R.drawable.emo21;


		case 21:

			return R.drawable.emo22;


		case 22:

			return R.drawable.emo23;


		case 23:

			return R.drawable.emo24;


		}

		return R.drawable.emo1;


	}


	/**
	 * Lets the user pick an animal and edit the sentence, starting from the stored values; saving
	 * needs a non-empty sentence and sends both to the server.
	 */
	public void showAnimalDialog() {

		final Dialog dialog = new Dialog(context,R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.select_animal_sentence);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		final TextView txtayuda = (TextView) dialog.findViewById(R.id.txtayuda);
		txtayuda.setText(Preferences.getAnimalSentence(Integer.parseInt(Preferences.getLoveAnimal(mPrefs)) - 1,mPrefs));

		final Gallery emoticonos = (Gallery) dialog.findViewById(R.id.emoticons);
		int g = Integer.parseInt(Preferences.getLoveAnimal(mPrefs));

		EditText e = (EditText) dialog.findViewById(R.id.txtFlirtSentence);
		e.setText(Preferences.getLoveMessage(mPrefs));

		emoticonos.setAdapter(new ImageAdapter(context));
		emoticonos.setSelection(g-1);

		emoticonos.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				animal_position = position;
				txtayuda.setText(Preferences.getAnimalSentence(position, mPrefs));

			}

			public void onNothingSelected(AdapterView<?> parent) {
				//Nada
			}
		});

		View boton = dialog.findViewById(R.id.buttonGuardar);
		boton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				EditText edit = (EditText) dialog.findViewById(R.id.txtFlirtSentence);
				String flirt_sentence = edit.getText().toString();


				// Only a zero length is rejected; a sentence of spaces is accepted.
				if(flirt_sentence.length() == 0){

					tostada(getString(R.string.msg_sentence_lenght));

				}
				else{
					// Saves the last gallery position 1-based and the sentence before the two
					// requests read them back from Preferences.
					Preferences.setLoveAnimal(mPrefs, String.valueOf(animal_position+1));
					Preferences.setLoveMessage(mPrefs, flirt_sentence);

					sendAnimal();
					sendLoveMessage();

					dialog.cancel();
				}

			}
		});


		dialog.show();

	}

	/**
	 * Sends the stored animal number. A reply of "0" toasts an error; any other reply broadcasts a
	 * refresh and redraws the animal icon.
	 */
	public void sendAnimal() {

		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();

		arrayLoveInfo.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion", "perfil_mio"));

		arrayLoveInfo.add(new BasicNameValuePair("perfil_mio", Preferences.getLoveAnimal(mPrefs)));

		HttpConnection love_conn = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_ERROR) {
					//Exception
					throwInternetError((Exception) message.obj);

				} else if (message.what == HttpConnection.DID_SUCCEED) {

					String response = (String) message.obj;

					if (response.equals("0")) tostada(getString(R.string.msg_error_sending_love));
					else {
						Intent i = new Intent();
						i.setAction("com.gartanor.REFRESH");
						context.sendBroadcast(i);	

						animal.setImageResource(getMyPerfil());
					}
				}
			}
		});

		love_conn.request(arrayLoveInfo);
	}

	/**
	 * Sends the stored love message and handles only success: "0" toasts an error, and any other
	 * reply toasts the new sentence.
	 */
	private void sendLoveMessage() {

		List<NameValuePair> arrayLoveInfo2 = new ArrayList<NameValuePair>();

		arrayLoveInfo2.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayLoveInfo2.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayLoveInfo2.add(new BasicNameValuePair("accion", "mensaje_ligar"));

		arrayLoveInfo2.add(new BasicNameValuePair("mensaje_ligar", Preferences.getLoveMessage(mPrefs)));


		HttpConnection love_conn2 = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_SUCCEED) {

					String response = (String) message.obj;
					if (response.equals("0")) tostada(getString(R.string.msg_error_sending_love));
					else tostada(getString(R.string.msg_new_sentence)+ Preferences.getLoveMessage(mPrefs));
				}
			}
		});

		love_conn2.request(arrayLoveInfo2);


	}



	/**
	 * Any "com.gartanor.LOVE" broadcast marks the flirts tab active and refetches, without moving
	 * the pager or lastscreen.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {

			// The intent's contents are not read; every broadcast sets state 1 and starts a flirts
			// request.
			setState(1);
			getMyFlirts();

		}

	}



}
