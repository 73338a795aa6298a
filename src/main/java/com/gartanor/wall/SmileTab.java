/*
 * Shows one of three photo lists in a single pull-to-refresh list, chosen by state: friends'
 * photos (0), nearby photos (1) and the user's own photos (2). Tapping t1, t2 or t3 switches
 * between them. setState clears the list, highlights the tab background and starts the matching
 * refresh, and pulling to refresh reruns that same refresh. Friends' photos and own photos are
 * fetched directly with nick, password and an accion value. Nearby photos instead go through a
 * location broadcast round trip that ReceiverLocated completes. Each load first shows an
 * EmptyListAdapter placeholder and then swaps in an adapter built from the parsed JSON array. Both
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.gartanor.wall;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gartanor.adapters.EmptyListAdapter;
import com.gartanor.adapters.MyPhotoAdapter;
import com.gartanor.adapters.PhotoAdapter;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.preferences.PreferencesActivity;
import com.gartanor.types.Photo;
import com.gartanor.types.PhotoInfo;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmileTab extends ListActivity {

	public static final String TAG = "SmileTab";

	RefreshReceiver refreshreceiver;

	private PullToRefreshListView mPullRefreshListView;
	private SharedPreferences mPrefs = null;
	ReceiverLocated receiverLocated = null;
	Context c = null;
	PhotoAdapter photoAdapter = null;
	TextView t1;
	TextView t2;
	TextView t3;
	/**
	 * Every successful fetch assigns a new list here, so a later fetch does not change the list
	 * object an earlier adapter was given.
	 */
	ArrayList<Photo> listPhotos;
	/**
	 * Written only by setState, and read by the refresh listener and by both receivers to decide
	 * whether to act.
	 */
	int state = 0; // 0-> Photos 1-> Near Photos 2-> My Photos
	Animation anim = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		c = this;
		setContentView(R.layout.photos);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Starts as an empty list, so the field is non-null before the first response arrives.
		listPhotos = new ArrayList<Photo>(0);
		anim = AnimationUtils.loadAnimation(this, R.anim.magnify);
        
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Pulling in state 1 only restarts the location request. The spinner is completed
				// later, when ReceiverLocated gets a nearby response.
				if (state==0) RefreshPhotos();
				if (state==1) RefreshNearPhotos();
				if (state==2) RefreshMyPhotos();

			}
		});

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		t1 = (TextView) findViewById(R.id.t1);
		t2 = (TextView) findViewById(R.id.t2);
		t3 = (TextView) findViewById(R.id.t3);

		receiverLocated = new ReceiverLocated();
		// Listens for com.gartanor.LOCATED, which completes the nearby request that
		// RefreshNearPhotos starts. It is unregistered in onDestroy.
		registerReceiver(receiverLocated, new IntentFilter("com.gartanor.LOCATED"));
		
		t1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				setState(0);

			}
		});

		t2.setOnClickListener(new View.OnClickListener() {
									
			public void onClick(View v) {
								
				setState(1);

			}
		});

		t3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				setState(2);

			}
		});

		// expose this activity to refresh broadcasts.
		refreshreceiver = new RefreshReceiver();
		registerReceiver(refreshreceiver, new IntentFilter("com.gartanor.REFRESHMYPHOTOS"));

		// Opens on the friends' photos view, which also sends the first request.
		setState(0);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Page-view tracking runs on a separate short-lived thread instead of the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// Tracking estadistico
				WallActivity.tracker.trackPageView("/SmileTab");
			}
		}).start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiverLocated);
		unregisterReceiver(refreshreceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(c.getString(R.string.configure)).setIcon(R.drawable.gears);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Matches the item by its localized title, the same string resource that
		// onCreateOptionsMenu uses. Every selection returns true.
		if (item.getTitle().toString().contains(c.getString(R.string.configure))) {
			Intent intent = new Intent(this, PreferencesActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			startActivityForResult(intent, 69);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
		return true;
	}

	public void setState(int state) {
		
		// Drops any context-menu registration on the list before the view changes.
		this.unregisterForContextMenu(getListView());
		this.state = state;
		// The info panel is hidden on every switch. Only a successful RefreshMyPhotos makes it
		// visible again.
		findViewById(R.id.info_photos).setVisibility(View.GONE);
		setListAdapter(null);

		switch (state) {

		case 0: // Photos

			t1.setBackgroundResource(R.drawable.nav_left_pressed2);
			t2.setBackgroundResource(R.drawable.nav_center2);
			t3.setBackgroundResource(R.drawable.nav_right2);

			RefreshPhotos();

			break;
		case 1: // Near Photos
			
			t1.setBackgroundResource(R.drawable.nav_left2);
			t2.setBackgroundResource(R.drawable.nav_center_pressed2);
			t3.setBackgroundResource(R.drawable.nav_right2);
			
			RefreshNearPhotos();

			break;		
		case 2: // My Photos
			
			t1.setBackgroundResource(R.drawable.nav_left2);
			t2.setBackgroundResource(R.drawable.nav_center2);
			t3.setBackgroundResource(R.drawable.nav_right_pressed2);
			
			
			RefreshMyPhotos();

			break;
			
		// A state other than 0 to 2 is stored, but it highlights no tab and loads nothing.
		default:
			break;
		}
	}

	/**
	 * Shows placeholder 6 at once, then posts accion=fotos_amigos. Each element of the array
	 * becomes a Photo built from id_foto, id, nick, local, likes, dislikes and fecha. An empty
	 * array still gets a PhotoAdapter, not a placeholder. A JSONException keeps placeholder 6 on
	 * screen.
	 */
	public void RefreshPhotos() {

		getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
		setListAdapter(new EmptyListAdapter(SmileTab.this, 6));

		final List<NameValuePair> arrayEvents = new ArrayList<NameValuePair>();
		arrayEvents.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("accion", "fotos_amigos"));

		HttpConnection connection = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR) {
					mPullRefreshListView.onRefreshComplete();
					throwInternetError((Exception) msg.obj);					
				} else if (msg.what == HttpConnection.DID_SUCCEED) {
					String response = (String) msg.obj;
					mPullRefreshListView.onRefreshComplete();
					listPhotos = new ArrayList<Photo>();

					try {
						JSONArray JSONvenueArray = new JSONArray(response);
						JSONObject last_photo_JSON;

						for (int i = 0; i < JSONvenueArray.length(); i++) {

							last_photo_JSON = JSONvenueArray.getJSONObject(i);
							Photo photo = new Photo(last_photo_JSON.getString("id_foto"), last_photo_JSON
									.getString("id"), last_photo_JSON.getString("nick"), last_photo_JSON
									.getString("local"), last_photo_JSON.getString("likes"), last_photo_JSON
									.getString("dislikes"), last_photo_JSON.getString("fecha"));
							listPhotos.add(photo);
						}

						mPullRefreshListView.onRefreshComplete();
						photoAdapter = new PhotoAdapter(SmileTab.this, listPhotos);
						getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
						setListAdapter(photoAdapter);

					} catch (JSONException e) {
						mPullRefreshListView.onRefreshComplete();
						e.printStackTrace();
					}

				}
			}
		});
		connection.request(arrayEvents);
	}

	/**
	 * This does not fetch anything itself: it asks for a location with com.gartanor.LOCSTART and
	 * shows placeholder mode 9, and ReceiverLocated loads the list when com.gartanor.LOCATED
	 * arrives.
	 */
	public void RefreshNearPhotos() {

		Intent intent = new Intent();
		intent.setAction("com.gartanor.LOCSTART");
		sendBroadcast(intent);

		getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
		setListAdapter(new EmptyListAdapter(SmileTab.this, 9));

	}

	/**
	 * Shows placeholder 7, then posts accion=mis_fotos. The response array starts with a header
	 * object holding carrete and libres, and the photos follow from index 1. The info panel is
	 * shown only while a response is being handled successfully.
	 */
	public void RefreshMyPhotos() {

		getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
		setListAdapter(new EmptyListAdapter(SmileTab.this, 7));

		final List<NameValuePair> arrayEvents = new ArrayList<NameValuePair>();
		arrayEvents.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("accion", "mis_fotos"));

		findViewById(R.id.info_photos).setVisibility(View.GONE);

		HttpConnection connection = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR) {
					mPullRefreshListView.onRefreshComplete();
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED) {

					String response = (String) msg.obj;

					PhotoInfo photoinfo = new PhotoInfo();

					mPullRefreshListView.onRefreshComplete();
					listPhotos = new ArrayList<Photo>();
					int i, dislikes = 0, likes = 0;

					// The panel is made visible before parsing, and the JSONException handler
					// hides it again.
					findViewById(R.id.info_photos).setVisibility(View.VISIBLE);
					try {
						JSONArray JSONvenueArray = new JSONArray(response);
						JSONObject last_photo_JSON;

						// On an empty array, getJSONObject(0) throws JSONException. The catch
						// below handles it, so a response without a header shows no panel.
						last_photo_JSON = JSONvenueArray.getJSONObject(0);
						photoinfo.setTotalPhotos(last_photo_JSON.getString("carrete"));
						photoinfo.setUsedPhotos(last_photo_JSON.getString("libres"));

						for (i = 1; i < JSONvenueArray.length(); i++) {

							last_photo_JSON = JSONvenueArray.getJSONObject(i);
							Photo photo = new Photo(last_photo_JSON.getString("id_foto"), last_photo_JSON
									.getString("id"), last_photo_JSON.getString("nick"), last_photo_JSON
									.getString("local"), last_photo_JSON.getString("likes"), last_photo_JSON
									.getString("dislikes"), last_photo_JSON.getString("fecha"));

							// Likes and dislikes are summed across the photos. For example, two
							// photos with likes "3" and "4" give a total of 7.
							likes += Integer.parseInt(last_photo_JSON.getString("likes"));
							dislikes += Integer.parseInt(last_photo_JSON.getString("dislikes"));

							listPhotos.add(photo);
						}

						mPullRefreshListView.onRefreshComplete();
						photoinfo.setTotalDislikes(dislikes);
						photoinfo.setTotalLikes(likes);
						// The panel is filled before the list is chosen, so a response with only
						// the header still shows 0 likes, 0 dislikes and the counts from the
						// header.
						refreshInfoPhotos(photoinfo);

						// A length of 1 means only the header arrived: there are no own photos, so
						// placeholder 8 is shown.
						if (JSONvenueArray.length() > 1) {
							// Hay fotos mias
							MyPhotoAdapter myphotoAdapter = new MyPhotoAdapter(SmileTab.this, listPhotos, photoinfo);
							getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
							setListAdapter(myphotoAdapter);
						} else {
							// No tengo fotos
							getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
							setListAdapter(new EmptyListAdapter(SmileTab.this, 8));
						}

					} catch (JSONException e) {
						mPullRefreshListView.onRefreshComplete();
						findViewById(R.id.info_photos).setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			}
		});
		connection.request(arrayEvents);
	}

	/**
	 * Writes the like and dislike totals and "used/total" into the info panel views. For example,
	 * used 3 and total 10 display as "3/10".
	 */
	public void refreshInfoPhotos(PhotoInfo photoinfo) {

		TextView votos = (TextView) findViewById(R.id.likes);
		votos.setText(String.valueOf(photoinfo.getTotalLikes()));

		TextView votos_negativos = (TextView) findViewById(R.id.dislikes);
		votos_negativos.setText(String.valueOf(photoinfo.getTotalDislikes()));

		TextView fotos_restantes = (TextView) findViewById(R.id.info_remaining_photos);
		fotos_restantes.setText(new StringBuilder(String.valueOf(photoinfo.getUsedPhotos())).append("/").append(
				photoinfo.getTotalPhotos()).toString());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		Intent intent;
		switch (keyCode) {

		// Back does not finish this tab; it broadcasts com.gartanor.HOME and consumes the key.
		case KeyEvent.KEYCODE_BACK:
			intent = new Intent();
			intent.setAction("com.gartanor.HOME");
			sendBroadcast(intent);
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	public void tostada(String s) {
		Toast.makeText(SmileTab.this, s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The exception is not inspected, so every network error shows the same toast.
	 */
	public void throwInternetError(Exception e) {
		mPullRefreshListView.onRefreshComplete();
		tostada(getString(R.string.msg_cool_internet_error));
	}

	// Reloads my photos when a refresh broadcast arrives while they are shown.
	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// In the other states the broadcast is ignored. The user's photos are fetched again
			// when setState(2) runs.
			if (state == 2)
				SmileTab.this.RefreshMyPhotos();
		}
	}

	// Loads the nearby photos once the location broadcast arrives.
	private class ReceiverLocated extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {			

			// The located broadcast is acted on only while the wall's selected tab is "photos" and
			// the nearby view is chosen; otherwise it is ignored.
			if (WallActivity.tab_selected.equals("photos") && state == 1) {				

				// Vaciamos la lista de fotos que hubiera
				getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
				// Placeholder 6 replaces the nearby placeholder while the request runs.
				setListAdapter(new EmptyListAdapter(SmileTab.this, 6));

				final List<NameValuePair> arrayEvents = new ArrayList<NameValuePair>();
				arrayEvents.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
				arrayEvents.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
				// The request carries only nick, password and accion. Nothing is read from the
				// located intent.
				arrayEvents.add(new BasicNameValuePair("accion", "fotos_cercanas"));

				HttpConnection connection = new HttpConnection(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == HttpConnection.DID_ERROR) {
							mPullRefreshListView.onRefreshComplete();
							throwInternetError((Exception) msg.obj);
						} else if (msg.what == HttpConnection.DID_SUCCEED && state == 1) {
							String response = (String) msg.obj;
							mPullRefreshListView.onRefreshComplete();
							listPhotos = new ArrayList<Photo>();

							try {
								JSONArray JSONvenueArray = new JSONArray(response);
								JSONObject last_photo_JSON;

								for (int i = 0; i < JSONvenueArray.length(); i++) {

									last_photo_JSON = JSONvenueArray.getJSONObject(i);
									Photo photo = new Photo(last_photo_JSON.getString("id_foto"), last_photo_JSON
											.getString("id"), last_photo_JSON.getString("nick"), last_photo_JSON
											.getString("local"), last_photo_JSON.getString("likes"), last_photo_JSON
											.getString("dislikes"), last_photo_JSON.getString("fecha"));
									listPhotos.add(photo);
								}

								mPullRefreshListView.onRefreshComplete();
								photoAdapter = new PhotoAdapter(SmileTab.this, listPhotos);
								getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
								setListAdapter(photoAdapter);

							} catch (JSONException e) {
								mPullRefreshListView.onRefreshComplete();
								e.printStackTrace();
							}

						}
					}
				});
				connection.request(arrayEvents);

			}
		}
	}

}
