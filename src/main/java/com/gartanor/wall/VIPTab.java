/*
 * Shows a pull-to-refresh list of venues for one of seven weekday tabs, Monday as tab 0 through
 * Sunday as tab 6, each standing for the matching date within the seven days starting today.
 * Choosing a tab through setState records its date in SelectedDate and in preferences, then
 * RefreshVenuesDG fetches the venue list for that date and chains into RefreshVenues, which posts
 * the collected IDs and merges the reply into the shared venues list before it is shown. Both
 * response handlers compare their request's date with SelectedDate, so answers for a tab the user
 * has since left are ignored. At start, cached venues from preferences fill the list until a
 * successful reply replaces them.
 */
package com.gartanor.wall;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gartanor.adapters.EmptyListAdapter;
import com.gartanor.adapters.GiftsAdapter;
import com.gartanor.adapters.VenueAdapter;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.preferences.PreferencesActivity;
import com.gartanor.types.Venue;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIPTab extends ListActivity {

	/**
	 * Its refresh indicator is stopped through onRefreshComplete on success, on parse failure and
	 * in throwInternetError.
	 */
	private PullToRefreshListView mPullRefreshListView;
	private SharedPreferences mPrefs = null;
	Context context = null;
	TextView tabMonday;
	TextView tabTuesday;
	TextView tabWednesday;
	TextView tabThursday;
	TextView tabFriday;
	TextView tabSaturday;
	TextView tabSunday;
	boolean cerrar = false;
	public static final String TAG = "VIPTab";
	VenueAdapter venueAdapter = null;
	/**
	 * Index of the selected tab, 0 for Monday up to 6 for Sunday; pulling to refresh reloads the
	 * date for this index.
	 */
	int state = 0;
	/**
	 * List shown by the adapter; RefreshVenuesDG replaces it with a new list, and RefreshVenues
	 * then fills in and prunes its entries in place.
	 */
	ArrayList<Venue> venues;
	GiftsAdapter giftAdapter;
	/**
	 * Seven yyyy-MM-dd strings built once by fillDates, index 0 being the day the activity was
	 * created and index 6 six days later.
	 */
	ArrayList<String> futureDates;
	/**
	 * Date of the selected tab; both response handlers drop any answer whose request date differs
	 * from it.
	 */
	String SelectedDate = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.vip);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		venues = new ArrayList<Venue>(0);
		futureDates = new ArrayList<String>(7);
		// Must run before setState below, because getListDate reads futureDates.
		fillDates();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Reloads the selected tab's date without touching preferences or tab
						// backgrounds.
						RefreshVenuesDG(getListDate(state));
					}
				});

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Nav tabs
		tabMonday = (TextView) findViewById(R.id.t1);
		tabTuesday = (TextView) findViewById(R.id.t2);
		tabWednesday = (TextView) findViewById(R.id.t3);
		tabThursday = (TextView) findViewById(R.id.t4);
		tabFriday = (TextView) findViewById(R.id.t5);
		tabSaturday = (TextView) findViewById(R.id.t6);
		tabSunday = (TextView) findViewById(R.id.t7);

		tabMonday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(0);
			}
		});

		tabTuesday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(1);
			}
		});

		tabWednesday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(2);
			}
		});

		tabThursday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(3);
			}
		});

		tabFriday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(4);
			}
		});

		tabSaturday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(5);
			}
		});

		tabSunday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setState(6);
			}
		});

		// Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so subtracting 2 gives
		// Monday 0 up to Saturday 5 and Sunday -1, which is moved to 6 to match the tab order.
		int dayweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
		if (dayweek == -1) {
			dayweek = 6;
		}
		// Opens the tab for today, which also starts the first network load.
		setState(dayweek);

		if (Preferences.isFirstRewards(mPrefs)) {
			showListsHelp(getString(R.string.url_help_lists));
		}
		// Fills the list right away from the cache; a later successful reply sets a new adapter
		// over it.
		setVenuesFromCache();

	}

	@Override
	public void onResume() {
		super.onResume();
		// track the page view off the UI thread
		new Thread(new Runnable() {
			public void run() {
				WallActivity.tracker.trackPageView("/VIPTab");
			}
		}).start();
	}

	/**
	 * Turns a tab index into a date by measuring how many days ahead that weekday falls from
	 * today. A non-negative difference is used directly; a negative one wraps to next week, e.g.
	 * on Wednesday (dayweek 2) the Monday tab gives -2 and returns futureDates.get(5), five days
	 * ahead. Assumes state is 0 to 6 and futureDates was filled on the current day.
	 */
	public String getListDate(int state) {
		int dayweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
		if (dayweek == -1) {
			dayweek = 6;
		}

		int index = state - dayweek;
		if (index >= 0) {
			return futureDates.get(index);
		} else {
			return futureDates.get(7 - Math.abs(index));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title text is also the key onMenuItemSelected matches on, so both strings must
		// change together.
		menu.add("Configurar").setIcon(R.drawable.gears);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		if (item.getTitle().toString().contains("Configurar")) {
			Intent i = new Intent(this, PreferencesActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			startActivityForResult(i, 69);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
		// Every item, matched or not, is reported as handled.
		return true;
	}

	/**
	 * The date must be stored in SelectedDate before RefreshVenuesDG runs, or its reply would fail
	 * the date check. The chosen date and a one-letter day code are then saved to preferences, and
	 * only the chosen tab gets a pressed background.
	 */
	public void setState(int state) {
		unregisterForContextMenu(getListView());
		this.state = state;

		// update the date
		SelectedDate = getListDate(state);

		// update the list
		RefreshVenuesDG(SelectedDate);

		Preferences.setFavVenueDate(mPrefs, SelectedDate);

		// update the preference
		switch (state) {
		// One letter per tab, from L for Monday to D for Sunday, is saved as the favourite day.
		case 0:
			Preferences.setFavVenueDayOfWeek(mPrefs, "L");
			break;
		case 1:
			Preferences.setFavVenueDayOfWeek(mPrefs, "M");
			break;
		case 2:
			Preferences.setFavVenueDayOfWeek(mPrefs, "X");
			break;
		case 3:
			Preferences.setFavVenueDayOfWeek(mPrefs, "J");
			break;
		case 4:
			Preferences.setFavVenueDayOfWeek(mPrefs, "V");
			break;
		case 5:
			Preferences.setFavVenueDayOfWeek(mPrefs, "S");
			break;
		case 6:
			Preferences.setFavVenueDayOfWeek(mPrefs, "D");
			break;
		}

		// update the ui nav bar
		switch (state) {
		// The first and last tabs use left and right edge drawables, so each keeps its edge shape
		// whether pressed or not.
		case 0:
			tabMonday.setBackgroundResource(R.drawable.nav_left_pressed2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center2);
			tabThursday.setBackgroundResource(R.drawable.nav_center2);
			tabFriday.setBackgroundResource(R.drawable.nav_center2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center2);
			tabSunday.setBackgroundResource(R.drawable.nav_right2);
			break;
		case 1:
			tabMonday.setBackgroundResource(R.drawable.nav_left2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center_pressed2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center2);
			tabThursday.setBackgroundResource(R.drawable.nav_center2);
			tabFriday.setBackgroundResource(R.drawable.nav_center2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center2);
			tabSunday.setBackgroundResource(R.drawable.nav_right2);
			break;
		case 2:
			tabMonday.setBackgroundResource(R.drawable.nav_left2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center_pressed2);
			tabThursday.setBackgroundResource(R.drawable.nav_center2);
			tabFriday.setBackgroundResource(R.drawable.nav_center2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center2);
			tabSunday.setBackgroundResource(R.drawable.nav_right2);
			break;
		case 3:
			tabMonday.setBackgroundResource(R.drawable.nav_left2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center2);
			tabThursday.setBackgroundResource(R.drawable.nav_center_pressed2);
			tabFriday.setBackgroundResource(R.drawable.nav_center2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center2);
			tabSunday.setBackgroundResource(R.drawable.nav_right2);
			break;
		case 4:
			tabMonday.setBackgroundResource(R.drawable.nav_left2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center2);
			tabThursday.setBackgroundResource(R.drawable.nav_center2);
			tabFriday.setBackgroundResource(R.drawable.nav_center_pressed2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center2);
			tabSunday.setBackgroundResource(R.drawable.nav_right2);
			break;
		case 5:
			tabMonday.setBackgroundResource(R.drawable.nav_left2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center2);
			tabThursday.setBackgroundResource(R.drawable.nav_center2);
			tabFriday.setBackgroundResource(R.drawable.nav_center2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center_pressed2);
			tabSunday.setBackgroundResource(R.drawable.nav_right2);
			break;
		case 6:
			tabMonday.setBackgroundResource(R.drawable.nav_left2);
			tabTuesday.setBackgroundResource(R.drawable.nav_center2);
			tabWednesday.setBackgroundResource(R.drawable.nav_center2);
			tabThursday.setBackgroundResource(R.drawable.nav_center2);
			tabFriday.setBackgroundResource(R.drawable.nav_center2);
			tabSaturday.setBackgroundResource(R.drawable.nav_center2);
			tabSunday.setBackgroundResource(R.drawable.nav_right_pressed2);
			break;
		}
	}

	/**
	 * This is the second request of a refresh. It posts SelectedDate, not a date argument, so it
	 * relies on setState having set that field; its answer is dropped once another day is selected.
	 */
	public void RefreshVenues(String listIDs) {

		List<NameValuePair> arrayEvents = new ArrayList<NameValuePair>();
		NameValuePair nValuePair0 = new BasicNameValuePair("nick",
				Preferences.getUser(mPrefs));
		NameValuePair nValuePair1 = new BasicNameValuePair("password",
				Preferences.getPassword(mPrefs));
		NameValuePair nValuePair2 = new BasicNameValuePair("accion",
				"lista_garitos");
		// Captures the date at request time; the handler later compares this value with
		// SelectedDate.
		NameValuePair nValuePair3 = new BasicNameValuePair("fecha",
				SelectedDate);
		NameValuePair nValuePair4 = new BasicNameValuePair("lista_garitos_dg",
				listIDs);
		arrayEvents.add(nValuePair0);
		arrayEvents.add(nValuePair1);
		arrayEvents.add(nValuePair2);
		arrayEvents.add(nValuePair3);
		arrayEvents.add(nValuePair4);

		// A Handler built with no arguments delivers messages on the looper of the thread that
		// created it, here the one calling RefreshVenues.
		HttpConnection conn = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// On error the list keeps its previous contents; only the indicator stops and a
				// toast is shown.
				if (msg.what == HttpConnection.DID_ERROR)// there was an error
				{
					mPullRefreshListView.onRefreshComplete();
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED && nValuePair3.getValue().equals(SelectedDate))// on succefull request for the selected day
				{
					// The body is parsed as a JSON array of venue objects; any missing key throws
					// JSONException before the merge, so venues stays as RefreshVenuesDG left it.
					final String msjson = (String) msg.obj;
					mPullRefreshListView.onRefreshComplete();

					ArrayList<Venue> replyVenues = new ArrayList<Venue>();

					try {
						JSONArray JSONvenueArray = new JSONArray(msjson);

						for (int i = 0; i < JSONvenueArray.length(); i++) {
							JSONObject JSONvenue = JSONvenueArray.getJSONObject(i);
							Venue venue = new Venue();

							venue.setVenueID(JSONvenue.getString("id_w"));
							venue.setIDDG(JSONvenue.getString("id_dg"));
							venue.setVenueUrl(JSONvenue.getString("logo"));
							venue.setURLPartyInfo(JSONvenue.getString("banner"));
							venue.setStars(JSONvenue.getString("estrellas"));
							venue.setFriendsIDS(JSONvenue.getString("ids"));
							venue.setListedFriends(JSONvenue.getString("amigos"));
							venue.setBoys(JSONvenue.getString("hombres"));
							venue.setGirls(JSONvenue.getString("mujeres"));
							venue.setIamIn(JSONvenue.getString("yo"));
							replyVenues.add(venue);
						}

						mPullRefreshListView.onRefreshComplete();

						// Copies reply fields onto each existing venue whose IDDG matches, keeping
						// the name, times and conditions from the first request. If the reply
						// holds two entries with the same IDDG, the later one wins.
						for (int i = 0; i < venues.size(); i++) {
							for (int j = 0; j < replyVenues.size(); j++) {
								if (replyVenues.get(j).getIDDG().equals(venues.get(i).getIDDG())) {
									venues.get(i).setVenueID(replyVenues.get(j).getVenueID());
									venues.get(i).setVenueUrl(replyVenues.get(j).getVenueUrl());
									venues.get(i).setURLPartyInfo(
											replyVenues.get(j).getURLPartyInfo());
									venues.get(i).setStars(replyVenues.get(j).getStars());
									venues.get(i)
											.setFriendsIDS(replyVenues.get(j).getFriendsIDS());
									venues.get(i).setListedFriends(
											replyVenues.get(j).getListedFriends());
									venues.get(i).setBoys(replyVenues.get(j).getBoys());
									venues.get(i).setGirls(replyVenues.get(j).getGirls());
									venues.get(i).setIamIn(replyVenues.get(j).getIamIn());
									venues.get(i).setVisibility(true);
								}
							}
						}

						// eliminamos los que no vienen en la respuesta.

						for (int i = 0; i < venues.size(); i++) {
							// Removing at i shifts the next venue into slot i, so i-- makes the
							// loop check it too; with three venues where the first two are
							// unmatched, both go and only the third remains.
							if (venues.get(i).getVisibility() == false) {
								venues.remove(i);
								i--;
							}
						}

						if (venues != null) {
							if (venues.size() > 0) {

								// Collections.sort uses natural ordering, so Venue must implement
								// Comparable.
								Collections.sort(venues);
								venueAdapter = new VenueAdapter(VIPTab.this, venues);
								getListView().setDivider(
										getResources().getDrawable(
												R.drawable.lightgray_color));
								setListAdapter(venueAdapter);
							} else {
								getListView().setDivider(
										getResources().getDrawable(
												R.drawable.transparent_color));
								setListAdapter(new EmptyListAdapter(
										VIPTab.this, 1));
							}

						} else {
							getListView().setDivider(
									getResources()
											.getDrawable(R.drawable.transparent_color));
							setListAdapter(new EmptyListAdapter(VIPTab.this, 1));
						}

					} catch (JSONException e) {
						mPullRefreshListView.onRefreshComplete();
						e.printStackTrace();
					}
				}
			}
		});

		conn.request(arrayEvents);
	}

	/**
	 * Sends a fixed parameter pair and the date through requestList. For a reply to the
	 * still-selected date it rebuilds venues and passes their IDs on to RefreshVenues. The handler
	 * keeps this call's date, so each reply is checked against the selection current when it
	 * arrives.
	 */
	public void RefreshVenuesDG(String date) {

		List<NameValuePair> arrayEvents = new ArrayList<NameValuePair>();
		NameValuePair nValuePair1 = new BasicNameValuePair("gartanor", "gartanor");
		arrayEvents.add(nValuePair1);

		HttpConnection conn = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				if (msg.what == HttpConnection.DID_ERROR)// there was an error
				{
					// An error here ends the chain, so RefreshVenues is never called.
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED && date.equals(SelectedDate))// on succefull request for the selected day
				{
					final String msjson = (String) msg.obj;

					// Replaced before parsing, so a malformed reply leaves it holding only the
					// entries parsed before the failure.
					venues = new ArrayList<Venue>();

					try {
						JSONArray JSONvenueArray = new JSONArray(msjson);

						for (int i = 0; i < JSONvenueArray.length(); i++) {
							JSONObject JSONvenue = JSONvenueArray.getJSONObject(i);
							Venue venue = new Venue();

							venue.setVenueName(JSONvenue.getString("nombre"));
							venue.setTimeLimitEnter(JSONvenue.getString("entrarAntesDe"));
							venue.setTimeLimitJoin(JSONvenue.getString("horaLimite"));
							venue.setConditions(JSONvenue.getString("condiciones"));
							venue.setListName(JSONvenue.getString("listaDe"));
							venue.setListDescription(JSONvenue.getString("lista"));
							venue.setIDDG(JSONvenue.getString("ID"));
							venues.add(venue);
						}

						// Joins the IDs with a trailing comma, e.g. IDs 4 and 9 give "4,9,"; an
						// empty array gives "" and RefreshVenues is still called.
						String listIDs = "";

						for (int i = 0; i < venues.size(); i++) {
							listIDs = listIDs + venues.get(i).getIDDG() + ",";
						}

						RefreshVenues(listIDs);

					} catch (JSONException e) {
						// Stops the indicator here, since RefreshVenues, which would normally do
						// so, is not reached.
						mPullRefreshListView.onRefreshComplete();
						e.printStackTrace();
					}
				}
			}
		});

		conn.requestList(arrayEvents, date);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rezultat = false;
		switch (keyCode) {
		// Back is consumed and a "com.gartanor.HOME" broadcast sent instead, so the default back
		// handling never finishes this activity; other keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.setAction("com.gartanor.HOME");
			sendBroadcast(intent);
			rezultat = true;
			break;
		default:
			rezultat = super.onKeyDown(keyCode, event);
			break;
		}
		return rezultat;
	}

	/**
	 * Loads URL into a WebView with JavaScript enabled inside a cancelable dialog, which closes on
	 * the OK button, on back or on a touch outside. onCreate shows it only when
	 * Preferences.isFirstRewards is true.
	 */
	private void showListsHelp(String URL) {

		final Dialog dialog = new Dialog(this, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.help);
		dialog.setCancelable(true);

		WebView wv = (WebView) dialog.findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		dialog.setCanceledOnTouchOutside(true);

		wv.loadUrl(URL);

		Button ok = (Button) dialog.findViewById(R.id.buttonOk);
		ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Replaces venues with the cached list from preferences. A null or empty cache shows
	 * EmptyListAdapter with 5 and a transparent divider instead of the gray one.
	 */
	private void setVenuesFromCache() {
		venues = Preferences.getCacheVenues(mPrefs);
		if (venues != null) {
			if (venues.size() > 0) {
				venueAdapter = new VenueAdapter(this, venues);
				getListView().setDivider(
						getResources().getDrawable(R.drawable.lightgray_color));
				setListAdapter(venueAdapter);
			} else {
				getListView().setDivider(
						getResources().getDrawable(
								R.drawable.transparent_color));
				setListAdapter(new EmptyListAdapter(this, 5));
			}
		} else {
			getListView().setDivider(
					getResources().getDrawable(R.drawable.transparent_color));
			setListAdapter(new EmptyListAdapter(this, 5));
		}
	}

	/**
	 * Appends seven dates starting with today, so it must run once on an empty futureDates; a
	 * second call would append seven more that getListDate never reads.
	 */
	public void fillDates() {
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			// get Day
			String day = Integer.toString(calendar.get(Calendar.DATE));
			// Pads to two digits to keep the yyyy-MM-dd shape, e.g. day 5 becomes "05".
			if (day.length() == 1) {
				day = "0" + day;
			}
			// get month
			String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
			// Calendar.MONTH is zero-based, so January's 0 becomes "01" after adding 1 and
			// padding.
			if (month.length() == 1) {
				month = "0" + month;
			}
			//get year
			String year = Integer.toString(calendar.get(Calendar.YEAR));

			// The following add goes through Calendar, which rolls over month and year ends, so
			// the seven entries stay consecutive days.
			futureDates.add(year + "-" + month + "-" + day);

			// Add day to calendar
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	public void tostada(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stops the refresh indicator and shows a short toast; the exception itself is not read.
	 */
	public void throwInternetError(Exception e) {
		mPullRefreshListView.onRefreshComplete();
		tostada(getString(R.string.msg_cool_internet_error));
	}
}
