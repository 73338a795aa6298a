/*
 * Signs the user in to Facebook, registers their Facebook id with the app's server, then opens
 * InviteFriends with the ids of their Facebook friends. onCreate builds the Facebook client and
 * calls FacebookAutorize. When the login dialog completes, its listener stores the new token, then
 * runs myFacebookID and sendFacebookContactsIDs in that order, and then finishes. Every failure
 * callback of the dialog stores an empty token and finishes. onActivityResult must pass results to
 * the Facebook client, or the authorize flow never reaches its listener.
 */
package com.gartanor.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.gartanor.friends.InviteFriends;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.pritetix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGetFriendsActivity extends Activity {

	private Facebook facebook;
	private static final String TAG = "FacebookGetFriendsActivity";
	Intent intent;
	/**
	 * Default shared preferences, read and written only through the Preferences helpers. It is set
	 * in onCreate before FacebookAutorize reads the stored token.
	 */
	SharedPreferences mPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// One client serves the whole activity, so the token fixed at authorize time is the one
		// every later request call sends.
		this.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		intent = this.getIntent();

		FacebookAutorize();
	}

	private void FacebookAutorize() {
		// Seeds the client with the last stored token before authorizing. After a failed attempt
		// that value is the empty string written by the callbacks below.
		facebook.setAccessToken(Preferences.getFacebookAccessToken(mPrefs));
		facebook.authorize(this, new String[] { "publish_stream" },
				new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						String token = facebook.getAccessToken();
						Preferences.setFacebookAccessToken(mPrefs, token);
						// Both calls run one after the other. The InviteFriends screen is started
						// inside sendFacebookContactsIDs before finish() closes this activity.
						myFacebookID();
						sendFacebookContactsIDs();
						finish();
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Preferences.setFacebookAccessToken(mPrefs, "");
						Log.i(TAG, e.toString());
						finish();
					}

					@Override
					public void onError(DialogError e) {
						Log.i(TAG, e.toString());
						Preferences.setFacebookAccessToken(mPrefs, "");
						finish();
					}

					@Override
					public void onCancel() {
						Log.i(TAG, "onCancel");
						Preferences.setFacebookAccessToken(mPrefs, "");
						finish();
					}
				});
	}

	/**
	 * Requests me/friends, reads its "data" array and joins each friend's "id" with a trailing
	 * comma. It marks the friend request type as "facebook" and starts InviteFriends with the
	 * joined string under the "ids" extra. Any exception logs and finishes without starting the
	 * screen.
	 */
	public void sendFacebookContactsIDs() {
		String jsonData = "";
		String ids = "";

		try {
			jsonData = facebook.request("me/friends");
			JSONObject fbinfo = new JSONObject(jsonData);
			// The "data" value is read as a string and parsed again as an array. If the key is
			// absent, JSONException is thrown and the activity finishes.
			JSONArray JSONeventosArray = new JSONArray(fbinfo.getString("data"));

			// The data obtained from Facebook are arranged in JSONObjects
			Log.i(TAG, jsonData);

			for (int i = 0; i < JSONeventosArray.length(); i++) {
				JSONObject jsonFb = JSONeventosArray.getJSONObject(i);

				// For friends with ids 11 and 22 the result is "11,22,". Whenever it is non-empty,
				// it ends with a comma.
				ids += jsonFb.getString("id") + ",";
			}

			// We have obtained the ids
			Preferences
					.setFriendRequestType(mPrefs, "facebook");

			// If we get to this point everything seems in order. Show the
			// friends list
			Intent i = new Intent(FacebookGetFriendsActivity.this,
					InviteFriends.class);

			// Passing the IDs of the contacts through the bundle
			Bundle b = new Bundle();
			b.putString("ids", ids);
			i.putExtras(b);

			startActivity(i);

		} catch (IOException e) {
			Log.i(TAG, e.toString());
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		// This check runs on every path, success included. An empty ids string (no friends, or a
		// failure before the loop) stores an empty token and finishes. With zero friends,
		// InviteFriends has already been started with an empty "ids".
		if (ids.length() == 0) {

			Preferences.setFacebookAccessToken(mPrefs, "");
			finish();
		}
	}

	/**
	 * Fetches the user's own profile and, only when it has an "id", stores that id. It then sends
	 * the stored nick and password with accion=set_fb_id and the id through
	 * HttpConnection.request. Errors are logged and otherwise ignored, so the friends request
	 * still runs afterwards.
	 */
	public void myFacebookID() {
		try {
			String jsonData = facebook.request("me");
			JSONObject fbinfo = new JSONObject(jsonData);

			Log.i(TAG, jsonData);

			if (fbinfo.has("id")) {
				Preferences.setFacebookID(mPrefs, fbinfo.getString("id"));

				List<NameValuePair> arrayFriends = new ArrayList<NameValuePair>();

				arrayFriends.add(new BasicNameValuePair("nick", Preferences
						.getUser(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("password", Preferences
						.getPassword(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("accion",
						"set_fb_id"));

				arrayFriends.add(new BasicNameValuePair("fb_id", fbinfo
						.getString("id")));

				HttpConnection conexion;

				// The handler reacts only to DID_ERROR, whose obj carries the Exception. Every
				// other message from the connection is dropped.
				Handler handler = new Handler() {
					public void handleMessage(Message notificacion) {
						// 1: connection error
						if (notificacion.what == HttpConnection.DID_ERROR) {
							throwInternetError((Exception) notificacion.obj);
						}
					}
				};

				conexion = new HttpConnection(handler);
				conexion.request(arrayFriends);
			}

		} catch (IOException e) {
			Log.i(TAG, e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// Producimos un error que indica que hay problenas de conexion
	public void throwInternetError(Exception e) {
		tostada(getString(R.string.msg_error_connection) + ": "
				+ e.getMessage());
	}

	/**
	 * Posts the toast to the UI thread, so callers on any thread can use it.
	 */
	public void tostada(final String s) {
		runOnUiThread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the login activity's result to the Facebook client, which completes authorize and
		// calls the DialogListener.
		facebook.authorizeCallback(requestCode, resultCode, data);
		Log.i(TAG, "result code: " + String.valueOf(resultCode));
	}
}
