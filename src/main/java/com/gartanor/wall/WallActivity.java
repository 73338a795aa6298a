/*
 * Runs the main tabbed screen for a logged-in user and sends anyone else back to the Welcome
 * screen. onCreate and onResume both check the stored login state. When it holds, onCreate builds
 * five tabs, restarts gartanorService and posts an ongoing notification from a background thread.
 * Every server call goes through HttpConnection with a Handler that receives DID_ERROR or
 * DID_SUCCEED, and each request carries the stored nick, password and an accion value. Four
 * broadcast receivers are registered in onCreate and unregistered in onDestroy; they let other
 * components switch tabs, refresh the venue header or shut the app down.
 */
package com.gartanor.wall;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.gartanor.facebook.FacebookGetFriendsActivity;
import com.gartanor.friends.InviteFriends;
import com.gartanor.http.HttpConnection;
import com.gartanor.lazylist.ImageLoader;
import com.gartanor.login.Welcome;
import com.gartanor.preferences.Preferences;
import com.gartanor.service.gartanorService;
import com.gartanor.adapters.VenueNearAdapter;
import com.gartanor.types.UserWall;
import com.gartanor.types.Venue;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallActivity extends TabActivity {

	private static final String TAG = "WallActivity";
	/**
	 * Static so every tab shares one loader; onCreate builds it from the application context
	 * rather than from the activity.
	 */
	public static ImageLoader imageLoader;
	/**
	 * The session starts in onCreate, onResume records a page view, and onDestroy dispatches and
	 * then stops the session.
	 */
	public static GoogleAnalyticsTracker tracker;
	/**
	 * Holds the id of the selected tab. onCreate sets it to the profile tab's string and the
	 * tab-change listener updates it. Tab ids are localized resource strings, so compare them
	 * against getString results, not literals.
	 */
	public static String tab_selected = "";
	ProgressBar progress = null;
	private SharedPreferences mPrefs = null;
	NotificationManager mNotificationManager = null;
	final int BEMEE_NOTIFICATION_ID = 1;
	Context c = null;
	ImageView refresh = null;
	StringBuilder sb = new StringBuilder();
	Intent intent = null;
	Intent intentService = null;
	/**
	 * Created in putNotificationBar and read later by refreshNotificationBar and ReceiverShutDown,
	 * which both use it directly.
	 */
	Notification generalnotification;
	PendingIntent contentIntent;
	ReceiverShutDown receiver = null;
	ReceiverHome receiverhome = null;
	ReceiverLove receiverlove = null;
	ReceiverParty receiverparty = null;
	Dialog dialog1stTime;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// The layout must be set first, because the findViewById calls here and the click
		// listeners at the end of onCreate depend on it.
		setContentView(R.layout.wall);
		// lock orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.progress = (ProgressBar) findViewById(R.id.pbload);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		WallActivity.imageLoader = new ImageLoader(getApplicationContext(), 1);
		c = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 1800, this);

		receiver = new ReceiverShutDown();
		receiverhome = new ReceiverHome();
		receiverlove = new ReceiverLove();
		receiverparty = new ReceiverParty();

		tab_selected = c.getString(R.string.tab_profile);

		// Each receiver created above is registered under its own action. onDestroy unregisters
		// every non-null one, so creating and registering a receiver must stay paired.
		this.registerReceiver(receiver, new IntentFilter("com.gartanor.SHUTDOWN"));
		this.registerReceiver(receiverhome, new IntentFilter("com.gartanor.HOME"));
		this.registerReceiver(receiverlove, new IntentFilter("com.gartanor.SETTAB"));
		this.registerReceiver(receiverparty, new IntentFilter("com.gartanor.PARTYSTART"));

		if (mNotificationManager != null) {
			mNotificationManager.cancel(BEMEE_NOTIFICATION_ID);
		}

		// A user counts as logged in only when the preference flag is set and the cached friends
		// reply does not contain the {"login":"0"} fragment. onResume repeats the same test.
		if (Preferences.isUserAlreadyLogged(mPrefs)
				&& !Preferences.getCacheFriendsVersion(mPrefs).contains("{\"login\":\"0\"}")) {
			// An empty or "0" friend count means no contacts yet. The friends list is requested,
			// the contact dialog is offered and an UPDATE broadcast goes out. The request is
			// asynchronous, so the dialog and broadcast happen before the reply is cached.
			if (Preferences.getNumberFriends(mPrefs).equals("")
					|| Preferences.getNumberFriends(mPrefs).equals("0")) {
				List<NameValuePair> arrayFriends = new ArrayList<NameValuePair>();
				arrayFriends.add(new BasicNameValuePair("nick", Preferences
						.getUser(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("password",
						Preferences.getPassword(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("accion", "amigos"));
				new HttpConnection(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == HttpConnection.DID_ERROR)
							throwInternetError((Exception) msg.obj);
						else if (msg.what == HttpConnection.DID_SUCCEED) {
							String m = (String) msg.obj;
							// The raw reply string is cached as is, and the login checks later
							// scan this same string.
							Preferences.setCacheFriendsVersion(mPrefs, m);
						}
					}
				}).request(arrayFriends);
				showAddContactsDialog();
				
				sendBroadcast(new Intent("com.gartanor.UPDATE"));
				
			}
			// Tabs, the service and the notification are set up only for a logged-in user; the
			// else branch skips all three.
			setWallTabs();
			startServices();
			new NotificationsGeoLocation().start();
		} else {
			Log.i(TAG,
					"User is not logged! Come back to login dialog...");
			// Hides the window, wipes the stored user data, opens Welcome with CLEAR_TOP and
			// finishes. finish does not return early, so the click listeners below are still
			// attached.
			setVisible(false);
			Preferences.resetUserData(mPrefs, this);
			Intent intent = new Intent(WallActivity.this, Welcome.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
		}

		// The top bar and the codigoqr view both open a text/plain share chooser with the gartanor
		// subject and msg_share text.
		findViewById(R.id.black_top_bar).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						c.getString(R.string.gartanor));
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.msg_share));
				startActivity(Intent.createChooser(intent,
						getString(R.string.share_app_text)));

			}
		});

		// Builds the same share intent as the top bar, so keep the two alike if the text changes.
		findViewById(R.id.codigoqr).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						c.getString(R.string.gartanor));
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.msg_share));
				startActivity(Intent.createChooser(intent,
						getString(R.string.share_app_text)));
			}
		});
		
		findViewById(R.id.checkin).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckInVenue();
			}
		});

	}
	
	/**
	 * Checks only the network location provider. When it is off, a toast explains why and the
	 * location settings screen opens. onResume calls this, so coming back from settings runs the
	 * check again.
	 */
	private void checkGeoLocation(){
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(!enabled){
			tostada(getString(R.string.msg_error_network_off));
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);		
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivityForResult(intent, 0);	
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
	}
	
	/**
	 * Asks the server for venues near the user with accion garitos_cerca and shows the reply as a
	 * list in a dialog that uses VenueNearAdapter.
	 */
	private void CheckInVenue(){
		List<NameValuePair> arrayNear = new ArrayList<NameValuePair>();
		arrayNear.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayNear.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayNear.add(new BasicNameValuePair("accion", "garitos_cerca"));
		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR)
					throwInternetError((Exception) msg.obj);
				else if (msg.what == HttpConnection.DID_SUCCEED) {
					ArrayList<Venue> venues = new ArrayList<Venue>();
					try {
						JSONArray JSONvenueArray = new JSONArray((String) msg.obj);
						for (int i = 0; i < JSONvenueArray.length(); i++) {
							JSONObject JSONvenue = JSONvenueArray.getJSONObject(i);
							// Any element with an "ok" key is taken as the no-venues reply. A
							// toast is shown and the handler returns without a dialog, dropping
							// any venues already parsed.
							if (JSONvenue.has("ok")) {
								tostada(getString(R.string.msg_error_no_venues_found));
								return;
							}
							Venue venue = new Venue();
							venue.setVenueName(JSONvenue.getString("nombre"));
							venue.setStars(JSONvenue.getString("estrellas"));
							venue.setQR(JSONvenue.getString("qr"));
							venues.add(venue);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The dialog is kept in ProfileTab's static field instead of a local variable,
					// so it stays reachable after this handler returns.
					ProfileTab.dialognearvenues = new Dialog(c, R.style.Theme_TransparentDlgTest);
					ProfileTab.dialognearvenues.setContentView(R.layout.checkin_places);
					((ListView) ProfileTab.dialognearvenues.findViewById(R.id.venue_list)).setAdapter(new VenueNearAdapter(c, venues));
					ProfileTab.dialognearvenues.show();
				}
			}
		}).request(arrayNear);
	}

	/**
	 * Starts gartanorService, or stops and starts it again if this activity started it before,
	 * then sets the scan flag and broadcasts REFRESH.
	 */
	public void startServices() {

		// A non-null intent means this activity already started the service. In both branches a
		// fresh intent replaces the field.
		if (intentService != null) {
			stopService(intentService);
			intentService = new Intent(WallActivity.this, gartanorService.class);
			startService(intentService);
		} else {
			intentService = new Intent(WallActivity.this, gartanorService.class);
			startService(intentService);
		}
		// The scan flag is set to true before the REFRESH broadcast; ReceiverShutDown sets the
		// same flag to false.
		Preferences.setgoodTimeToScan(mPrefs, true);
		Intent intent = new Intent();
		intent.setAction("com.gartanor.REFRESH");
		sendBroadcast(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume: the location check, the venue header refresh, the page view, the
		// login test and then any pending pokes.
		checkGeoLocation();
		checkUserIsOnVenue();
		tracker.trackPageView("/WallActivity");
		// The same login test as in onCreate. Running it on each resume catches a login that was
		// lost while the activity was paused.
		if (!Preferences.isUserAlreadyLogged(mPrefs)
				|| Preferences.getCacheFriendsVersion(mPrefs).contains("{\"login\":\"0\"}")) {
			Log.i(TAG,
					"User is not logged! Come back to login dialog...");
			setVisible(false);
			Preferences.resetUserData(mPrefs, this);
			Intent intent = new Intent(WallActivity.this, Welcome.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
		}

		
		// The last poke is a comma-separated list of friend ids. For example "12,,34" splits into
		// "12", "" and "34", opening two friend dialogs; the empty entry is skipped.
		if (!Preferences.getLastPoke(mPrefs).equals("")) {
			String h[] = Preferences.getLastPoke(mPrefs).split(",");
			for (int i=0;i<h.length;i++){
				if (h[i].length()>0){
					showFriendInfo(h[i]);
				}
			}
			// Cleared after the dialogs open so the same pokes are not shown again on the next
			// resume.
			Preferences.setLastPoke(mPrefs, "");
		}
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only non-null receivers are unregistered, which matches what onCreate registered.
		if (this.receiver != null) {
			unregisterReceiver(receiver);
		}

		if (this.receiverhome != null) {
			unregisterReceiver(receiverhome);
		}

		if (this.receiverlove != null) {
			unregisterReceiver(receiverlove);
		}

		if (this.receiverparty != null) {
			unregisterReceiver(receiverparty);
		}
		// dispatch is called before stopSession so queued page views are handed over while the
		// session is still open.
		tracker.dispatch();
		tracker.stopSession();
	}

	/**
	 * Adds five tabs in a fixed order: 0 profile, 1 people, 2 photos (SmileTab), 3 venue
	 * (LoveTab), 4 map. The receivers switch tabs by these indexes, so reordering them breaks
	 * ReceiverHome and ReceiverLove.
	 */
	public void setWallTabs() {
		Resources res = getResources();
		final TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;

		intent = new Intent().setClass(this, ProfileTab.class);
		spec = tabHost
				.newTabSpec(c.getString(R.string.tab_profile))
				.setIndicator("",
						res.getDrawable(R.drawable.ic_tab_wall_profile))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, PeopleTab.class);
		spec = tabHost
				.newTabSpec(c.getString(R.string.tab_people))
				.setIndicator("",
						res.getDrawable(R.drawable.ic_tab_wall_friends))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SmileTab.class);
		spec = tabHost
				.newTabSpec(c.getString(R.string.tab_photos))
				.setIndicator("",
						res.getDrawable(R.drawable.ic_tab_wall_photo))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, LoveTab.class);
		spec = tabHost
				.newTabSpec(c.getString(R.string.tab_venue))
				.setIndicator("",
						res.getDrawable(R.drawable.ic_tab_wall_venue))
				.setContent(intent);
		// LoveTab must stay fourth, at index 3, because ReceiverLove selects that index.
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, MapTab.class);
		spec = tabHost
				.newTabSpec(c.getString(R.string.tab_map))
				.setIndicator("",
						res.getDrawable(R.drawable.ic_tab_wall_map))
				.setContent(intent);
		tabHost.addTab(spec);

		tabHost.getTabWidget().setBackgroundColor(
				Color.parseColor("#77272828"));

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Recolors before storing the id, so the colors always match the tab that is now
				// current.
				setTabColor(tabHost);
				tab_selected = tabId;
			}
		});

		// Called once here so the first tab gets its colors and heights before any change event
		// fires.
		setTabColor(tabHost);

		tabHost.setCurrentTab(0);

	}

	/**
	 * Paints every tab with the unselected background and text color and sets its height, then
	 * repaints only the current tab with the selected colors.
	 */
	public void setTabColor(TabHost tabhost) {
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {

			tabhost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor("#77272828")); // unselected

			TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);

			tv.setTextColor(Color.parseColor("#636363")); // text unselected

			// The height is 60/800 of the display height. Multiplying first keeps integer division
			// accurate: a 1280-pixel display gives 1280*60/800 = 96 pixels, an 800-pixel one gives
			// 60.
			tabhost.getTabWidget().getChildAt(i).getLayoutParams().height = getTabHeight() * 60 / 800;
		}

		tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#77363737")); // selected

		TextView tv = (TextView) tabhost.getTabWidget()
				.getChildAt(tabhost.getCurrentTab())
				.findViewById(android.R.id.title);

		tv.setTextColor(Color.parseColor("#d5d5d5")); // text selected bar

	}

	/**
	 * Returns the display height in pixels and also stores it in preferences. setTabColor calls it
	 * once per tab on every recolor.
	 */
	private int getTabHeight() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int widthPixels = 0;
		Preferences.setMobileHeight(mPrefs, mDisplay.getHeight());
		widthPixels = mDisplay.getHeight();
		return widthPixels;
	}

	/**
	 * Sends parar_practica. Only a successful reply clears the cached live workout and turns
	 * partyON off; on error both preferences keep their values.
	 */
	private void stopWorkOut() {
		List<NameValuePair> arrayStopWorkOut = new ArrayList<NameValuePair>();
		arrayStopWorkOut.add(new BasicNameValuePair("nick", Preferences
				.getUser(mPrefs)));
		arrayStopWorkOut.add(new BasicNameValuePair("password", Preferences
				.getPassword(mPrefs)));
		arrayStopWorkOut.add(new BasicNameValuePair("accion", "parar_practica"));
		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR)
					throwInternetError((Exception) msg.obj);
				else if (msg.what == HttpConnection.DID_SUCCEED) {
					Preferences.setCacheLiveWorkout(mPrefs, "");
					Preferences.setPartyON(mPrefs, false);
				}
			}
		}).request(arrayStopWorkOut);
	}

	/**
	 * Posts an ongoing notification under id 123. Tapping it reopens WallActivity with CLEAR_TOP
	 * and SINGLE_TOP, which brings back the existing instance instead of stacking a new one.
	 */
	public void putNotificationBar() {
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		generalnotification = new Notification(R.drawable.notification_icon,
				null, System.currentTimeMillis());
		// FLAG_ONGOING_EVENT keeps the notification in place until code cancels it;
		// ReceiverShutDown does that with cancelAll.
		generalnotification.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent notificationIntent = new Intent(this, WallActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		generalnotification.setLatestEventInfo(this, c.getString(R.string.gartanor),
				getString(R.string.notification_title), contentIntent);

		mNotificationManager.notify(123, generalnotification);
	}

	/**
	 * Rewrites the title and text of the stored notification and reuses its pending intent.
	 * putNotificationBar must have run first, or generalnotification is still null.
	 */
	public void refreshNotificationBar(String group, String venue) {
		generalnotification.setLatestEventInfo(this, group, venue,
				contentIntent);
	}

	/**
	 * Tears down on the SHUTDOWN broadcast: clears notifications, turns scanning off, stops the
	 * workout on the server, stops the service and finishes the activity.
	 */
	private class ReceiverShutDown extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// XOR flips the FLAG_NO_CLEAR bit, so it sets the bit when clear and clears it when
			// set.
			generalnotification.flags ^= Notification.FLAG_NO_CLEAR;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();

			Preferences.setgoodTimeToScan(mPrefs, false);
			// The workout request is asynchronous and only fires here; its reply may arrive after
			// finish has been called.
			stopWorkOut();
			if (intentService != null) {
				stopService(intentService);
			}
			finish();
		}
	}

	private class ReceiverHome extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Index 0 is the profile tab set up in setWallTabs.
			getTabHost().setCurrentTab(0);
		}
	}

	private class ReceiverLove extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Index 3 is LoveTab in setWallTabs' order.
			getTabHost().setCurrentTab(3);
		}
	}

	private class ReceiverParty extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PARTYSTART only refreshes the venue header from the stored last venue.
			checkUserIsOnVenue();
		}
	}

	/**
	 * Offers contact import from the phone agenda or through FacebookGetFriendsActivity; the OK
	 * button closes the dialog.
	 */
	public void showAddContactsDialog() {

		 final Dialog dialog = new Dialog(c, R.style.Theme_TransparentDlgTest);
	     dialog.setContentView(R.layout.search_friends);
	        
		dialog.findViewById(R.id.connect_by_agenda)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Requests the friends list again and caches only a successful reply,
						// ignoring errors. The agenda request type is stored before InviteFriends
						// starts, without waiting for the reply.
						List<NameValuePair> arrayFriends = new ArrayList<NameValuePair>();
						arrayFriends.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
						arrayFriends.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
						arrayFriends.add(new BasicNameValuePair("accion", "amigos"));
						new HttpConnection(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == HttpConnection.DID_SUCCEED) {
									String m = (String) msg.obj;
									Preferences.setCacheFriendsVersion(mPrefs, m);
								}
							}
						}).request(arrayFriends);
						
						Preferences.setFriendRequestType(mPrefs, "agenda");
						
						Intent intent = new Intent(c, InviteFriends.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				        
					}
				});
		
		dialog.findViewById(R.id.connect_by_fb).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WallActivity.this,
								FacebookGetFriendsActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					}
				});

		dialog.findViewById(R.id.buttonOk).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

		dialog.show();

	}
	
	/**
	 * Posts the toast through runOnUiThread, so it can be called from handlers and background
	 * threads.
	 */
	public void tostada(final String s) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The exception is not used; every network failure shows the same toast.
	 */
	public void throwInternetError(Exception e) {
		tostada(getString(R.string.msg_cool_internet_error));
	}
		
	/**
	 * Shows a dialog at once in a loading state, with only the title and progress bar visible,
	 * then fills it with the friend's wall from the ver_fichas reply for friendid.
	 */
	private void showFriendInfo(String friendid){
		final Dialog dialog = new Dialog(this, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.friend_wall);
		dialog.setCancelable(true);
		((TextView)dialog.findViewById(R.id.titlepodium)).setText(getString(R.string.msg_loading_friend_wall));
		dialog.findViewById(R.id.progressbarloading).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.fotoAmigo).setVisibility(View.GONE);
		dialog.findViewById(R.id.friendname).setVisibility(View.GONE);
		dialog.findViewById(R.id.friend_sentence).setVisibility(View.GONE);
		dialog.findViewById(R.id.localdetails1).setVisibility(View.GONE);
		dialog.findViewById(R.id.localdetails2).setVisibility(View.GONE);
		dialog.findViewById(R.id.localdetails3).setVisibility(View.GONE);
		dialog.findViewById(R.id.image_gender).setVisibility(View.GONE);
		dialog.findViewById(R.id.send_touch).setVisibility(View.GONE);
		// The dialog closes on back or on a touch outside, even while it is still loading.
		dialog.setCanceledOnTouchOutside(true);
		
		List<NameValuePair> arrayGetWall = new ArrayList<NameValuePair>();
		arrayGetWall.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayGetWall.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayGetWall.add(new BasicNameValuePair("accion", "ver_fichas"));
		arrayGetWall.add(new BasicNameValuePair("id_amigo", friendid));
		new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR)
					throwInternetError((Exception) msg.obj);
				else if (msg.what == HttpConnection.DID_SUCCEED) {
					String m = (String) msg.obj;
					// Any exception, such as a missing key or a malformed reply, is swallowed, and
					// the dialog stays in its loading state.
					try {
							JSONArray jso_friends = new JSONArray(m);
							// Only the first element of the reply array is read.
							JSONObject info_global = jso_friends.getJSONObject(0);
							
							final UserWall wall=new UserWall();
							wall.setNickName(info_global.getString("nick"));
							wall.setState(info_global.getString("estado"));
							wall.setNightPosition(info_global.getString("posnoche"));
							wall.setID(info_global.getString("id"));
							wall.setLevel(info_global.getString("nivel"));
							wall.setLastVenueVisited(info_global.getString("garito"));
							wall.setDanceLevel(info_global.getString("baile"));
							wall.setNumberFriends(info_global.getString("num_amigos"));
							wall.setNumberFlirts(info_global.getString("num_ligues"));
							wall.setNumberActualFlirts(info_global.getString("ligues_activos"));
							wall.setVenueURL(info_global.getString("urlgarito"));
							wall.setGendre(info_global.getString("sexo"));
							wall.setLatitude(info_global.getString("lat"));
							wall.setLongitude(info_global.getString("long"));
							wall.setPartyHours(info_global.getString("hfiesta"));
							wall.setVenuesVisited(info_global.getString("locales"));
							wall.setCalories(info_global.getString("calorias"));														
							
																			
						// Switches the dialog to its loaded state by hiding the progress bar and
						// showing every view the loading state hid.
						dialog.findViewById(R.id.progressbarloading).setVisibility(View.GONE);
						dialog.findViewById(R.id.fotoAmigo).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.friendname).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.friend_sentence).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.localdetails1).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.localdetails2).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.localdetails3).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.image_gender).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.send_touch).setVisibility(View.VISIBLE);
												
						((TextView)dialog.findViewById(R.id.titlepodium)).setText(getString(R.string.title_friend_wall));						
						
						((ScrollingTextView)dialog.findViewById(R.id.friendname)).setText(wall.getNickName());
						((ScrollingTextView)dialog.findViewById(R.id.friend_sentence)).setText(wall.getState());
						((TextView)dialog.findViewById(R.id.user_level)).setText(wall.getLevel());
						((TextView)dialog.findViewById(R.id.user_total_friends)).setText(wall.getNumberFriends());
						((TextView)dialog.findViewById(R.id.user_party_hours)).setText(wall.getPartyHours());
						((TextView)dialog.findViewById(R.id.user_venues_visited)).setText(wall.getVenuesVisited());
						((TextView)dialog.findViewById(R.id.user_calories)).setText(wall.getCalories());
						((TextView)dialog.findViewById(R.id.lastvenue)).setText(wall.getLastVenueVisited());
						((TextView)dialog.findViewById(R.id.user_dance_level)).setText(wall.getDanceLevel());
												
						
						// Gender codes are "0" and "1"; any other value keeps the image the layout
						// sets by default.
						if(wall.getGendre().equals("0")){
							((ImageView)dialog.findViewById(R.id.image_gender)).setImageResource(R.drawable.stat_icon_boy);
						}else if(wall.getGendre().equals("1")){
							((ImageView)dialog.findViewById(R.id.image_gender)).setImageResource(R.drawable.stat_icon_girl);
						}
						
						// The avatar URL is url_avatar followed by the id, cached as
						// "friend_<id>.jpg"; for friendid "42" that is url_avatar + "42" and
						// "friend_42.jpg".
						WallActivity.imageLoader.DisplayImage(getString(R.string.url_avatar)+ friendid ,(ImageView)dialog.findViewById(R.id.fotoAmigo), "friend_"+friendid+".jpg");
						
						// Only dance levels "0" to "3" set an image; other values leave
						// dancinglevel unchanged.
						if(wall.getDanceLevel().equals("0")){
							((ImageView)dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level0);
						}else if(wall.getDanceLevel().equals("1")){
							((ImageView)dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level1);
						}else if(wall.getDanceLevel().equals("2")){
							((ImageView)dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level2);
						}else if(wall.getDanceLevel().equals("3")){
							((ImageView)dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level3);
						}
										                           
                        // Sends pokear with the id that the reply returned, not with the friendid
                        // argument.
                        dialog.findViewById(R.id.send_touch).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    	List<NameValuePair> arrayPoke = new ArrayList<NameValuePair>();
                                    	arrayPoke.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
                                        arrayPoke.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
                                        arrayPoke.add(new BasicNameValuePair("accion","pokear"));
                                        arrayPoke.add(new BasicNameValuePair("pokear", wall.getID()));
                                        new HttpConnection(new Handler() {
                                                        @Override
                                                        public void handleMessage(Message msg) {
                                                                if (msg.what == HttpConnection.DID_ERROR)
                                                                        throwInternetError((Exception) msg.obj);
                                                                else {
                                                                	// Any reply other than DID_ERROR closes the dialog,
                                                                	// but the confirmation toast appears only on
                                                                	// DID_SUCCEED.
                                                                	dialog.dismiss();
                                                                	if (msg.what == HttpConnection.DID_SUCCEED) {
	                                                                    tostada("Tu colega "+wall.getNickName()+" recibirá un aviso en los próximos segundos...");
                                                                	}
                                                                    
                                                                }
                                                        }
                                        }).request(arrayPoke);
                                }
                        });
                        
                        dialog.findViewById(R.id.fotoAmigo).setOnClickListener(new OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							// Opens a second dialog with the avatar, built from wall.getID()
    							// and the same cache-name pattern as above.
    							final Dialog dialog = new Dialog(WallActivity.this, R.style.Theme_TransparentDlgTest);
    							dialog.setContentView(R.layout.photo_contact);
    							dialog.setCancelable(true);     
    							dialog.setCanceledOnTouchOutside(true);
    							WallActivity.imageLoader.DisplayImage(getString(R.string.url_avatar)+ wall.getID() ,(ImageView)dialog.findViewById(R.id.myqr), "friend_"+ wall.getID()  +".jpg");	                            
    		                	dialog.show();
    						}
    					});
						
	                	
	                                        	                        
					} catch (Exception e) {
					}
				}
			}
		}).request(arrayGetWall);
		// Shown before the reply arrives, so the user sees the loading state while the request
		// runs.
		dialog.show();
		
	}
	
	/**
	 * A stored last venue id of "0" means no current venue: the venue title is emptied and hidden
	 * and the plain logo is shown. Any other id shows the venue name and top_logo_on.
	 */
	private void checkUserIsOnVenue(){		
		if (!Preferences.getLastVenueID(mPrefs).equals("0")){
			((TextView)findViewById(R.id.titlevenue)).setText(Preferences.getLastVenueName(mPrefs));
			findViewById(R.id.titlevenue).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.titlelogo)).setImageDrawable(getResources().getDrawable(R.drawable.top_logo_on));
		}else{
			((TextView)findViewById(R.id.titlevenue)).setText("");
			findViewById(R.id.titlevenue).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.titlelogo)).setImageDrawable(getResources().getDrawable(R.drawable.top_logo));
		}
	}


	/**
	 * Runs putNotificationBar on its own thread; onCreate starts it once for a logged-in user.
	 */
	private class NotificationsGeoLocation extends Thread {

		NotificationsGeoLocation() {
		}

		@Override
		public void run() {
			putNotificationBar();
		}

	}

}
