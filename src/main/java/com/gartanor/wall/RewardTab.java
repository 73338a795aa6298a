/*
 * Shows the user's won rewards in a pull-to-refresh list, filled either from the gifts cached in
 * preferences or from a server request sent with the stored nick and password. RefreshGifts saves
 * the raw response as the new cache before parsing it into Gift objects, so a cache load and a
 * fresh download fill the list the same way. When there are gifts the list gets a GiftsAdapter
 * with a gray divider; otherwise it gets an EmptyListAdapter with a transparent divider. A
 * com.gartanor.GIFT broadcast clears the list and fetches again, through a receiver that lives
 * from onCreate to onDestroy.
 */
package com.gartanor.wall;

import android.app.Dialog;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gartanor.adapters.EmptyListAdapter;
import com.gartanor.adapters.GiftsAdapter;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.preferences.PreferencesActivity;
import com.gartanor.types.Gift;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardTab extends ListActivity {

	public static final String TAG = "RewardTab";

	private PullToRefreshListView mPullRefreshListView;
	private SharedPreferences mPrefs = null;
	GiftsAdapter giftAdapter;
	Receiver receiver = null;
	/**
	 * The gift list last loaded. Each cache load and each successful download replaces it with a
	 * new list rather than adding to it.
	 */
	ArrayList<Gift> regalos = null;
	Context c = null;
	boolean cerrar = false;
	TextView t1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.reward);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The list view must be looked up before any refresh starts, because the network callbacks
		// and throwInternetError call onRefreshComplete on it.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {				
				RefreshGifts();
			}
		});
				
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		c = this;

		// Ya se lanzo la ayuda?
		if (Preferences.isFirstRewards(mPrefs)) {
			// On the first visit to rewards, the help dialog opens and gifts come straight from
			// the server instead of from the cache.
			showRewardHelp(getString(R.string.url_help_rewards));
			RefreshGifts();
			
		} else {
			setGiftsFromCache();
		}

		// Reload the gifts when a gift broadcast arrives
		receiver = new Receiver();
		// The receiver is registered here and unregistered in onDestroy, so onDestroy relies on
		// this field having been set.
		registerReceiver(receiver, new IntentFilter("com.gartanor.GIFT"));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume redraws the list from the cache, and it goes to the network only when
		// nothing has been cached yet.
		setGiftsFromCache();

		if (Preferences.getCacheGifts(mPrefs) == null) {
			RefreshGifts();
		}

		// Page-view tracking runs on a separate short-lived thread instead of the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// Tracking estadistico
				WallActivity.tracker.trackPageView("/RewardTab");
			}
		}).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Configurar").setIcon(R.drawable.gears);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The item is matched by its title text, so this literal must equal the one added in
		// onCreateOptionsMenu. The method returns true for every item, so the event is consumed
		// even when nothing matched.
		if (item.getTitle().toString().contains("Configurar")) {
			Intent intent = new Intent(this, PreferencesActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			startActivityForResult(intent, 69);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
		return true;
	}

	/**
	 * Posts nick, password and accion=premios_ganados through HttpConnection. The Handler receives
	 * either DID_ERROR with an Exception or DID_SUCCEED with the response String. Every caller
	 * runs on the UI thread, so the Handler is created there and its callback can update the list
	 * directly.
	 */
	public void RefreshGifts() {

		final List<NameValuePair> arrayEvents = new ArrayList<NameValuePair>();
		arrayEvents.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("accion", "premios_ganados"));

		HttpConnection connection = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR) {
					mPullRefreshListView.onRefreshComplete();
					throwInternetError((Exception) msg.obj);
				} else if (msg.what == HttpConnection.DID_SUCCEED) {
					String response = (String) msg.obj;
					// The response is cached before it is parsed, so even a response that then
					// fails JSON parsing replaces what setGiftsFromCache will read later.
					Preferences.setCacheGifts(mPrefs, response);

					mPullRefreshListView.onRefreshComplete();

					regalos = new ArrayList<Gift>();

					try {
						// The response must be a JSON array of objects that each have garito,
						// logo, premio, qr and caducidad. A non-array or a missing key throws
						// JSONException, which leaves the adapter that was shown before unchanged.
						JSONArray JSONgiftsArray = new JSONArray(response);
						int i;

						for (i = 0; i < JSONgiftsArray.length(); i++) {

							JSONObject JSONpremio = JSONgiftsArray.getJSONObject(i);

							Gift regalo = new Gift(JSONpremio.getString("garito"), JSONpremio.getString("logo"), JSONpremio
									.getString("premio"), JSONpremio.getString("qr"), JSONpremio.getString("caducidad"));
							regalos.add(regalo);
						}

						mPullRefreshListView.onRefreshComplete();

						if (regalos != null) {

							// An empty array, for example [], gives a size of 0 and shows the
							// EmptyListAdapter placeholder instead of an empty GiftsAdapter.
							if (regalos.size() > 0) {
								giftAdapter = new GiftsAdapter(RewardTab.this, regalos);
								getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
								setListAdapter(giftAdapter);
							} else {								

								getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
								setListAdapter(new EmptyListAdapter(RewardTab.this, 1));

							}
						} else {
							getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
							setListAdapter(new EmptyListAdapter(RewardTab.this, 1));
						}

					} catch (JSONException e) {
						mPullRefreshListView.onRefreshComplete();
						e.printStackTrace();
					}

				}
			}
		});
		connection.request(arrayEvents);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		Intent intent;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			// Back does not finish this tab; it broadcasts com.gartanor.HOME and returns true so the
			// key is consumed.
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

	/**
	 * Loads url into a WebView with JavaScript enabled, inside a dialog. The OK button, the back
	 * key or a touch outside the dialog all close it.
	 */
	private void showRewardHelp(String url) {

		final Dialog dialog = new Dialog(this, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.help);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		WebView wv = (WebView) dialog.findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(url);

		final Button ok = (Button) dialog.findViewById(R.id.buttonOk);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * onReceive runs on the main thread. Clearing the adapter first leaves the list empty while
	 * the new request is in flight.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			RewardTab.this.setListAdapter(null);
			RewardTab.this.RefreshGifts();

		}
	}

	/**
	 * Fills the list from Preferences.getCacheGifts. Null (nothing cached) and an empty list both
	 * show the EmptyListAdapter placeholder with a transparent divider.
	 */
	private void setGiftsFromCache() {

		regalos = Preferences.getCacheGifts(mPrefs);
		if (regalos != null) {

			if (regalos.size() > 0) {
				giftAdapter = new GiftsAdapter(RewardTab.this, regalos);
				getListView().setDivider(getResources().getDrawable(R.drawable.lightgray_color));
				setListAdapter(giftAdapter);
			} else {

				getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
				setListAdapter(new EmptyListAdapter(RewardTab.this, 1));
			}
		} else {
			getListView().setDivider(getResources().getDrawable(R.drawable.transparent_color));
			setListAdapter(new EmptyListAdapter(RewardTab.this, 1));
		}

	}
	
	public void tostada(String s) {
		Toast.makeText(RewardTab.this, s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The exception is not inspected, so every network error shows the same short toast.
	 */
	public void throwInternetError(Exception e) {
		mPullRefreshListView.onRefreshComplete();
		tostada(getString(R.string.msg_cool_internet_error));
	}

}
