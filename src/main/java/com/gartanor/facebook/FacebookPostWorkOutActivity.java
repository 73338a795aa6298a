/*
 * Signs the user in to Facebook with publish permission. Once signed in, it links the Facebook
 * account to the user's account on the app's own server and posts a feed entry whose text comes
 * entirely from stored preferences. onCreate calls FacebookAutorize, whose listener saves the new
 * token, then runs myFacebookID and postMessageOnWall in that order before closing the activity.
 * onActivityResult hands results back to the Facebook object so that an authorization carried out
 * in another activity reaches the listener. The access token kept in the default SharedPreferences
 * is the state shared across runs: it is seeded before each authorization and wiped to an empty
 * string on any error or cancel.
 */
package com.gartanor.facebook;

import android.app.Activity;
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
import com.facebook.android.FacebookError;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.pritetix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostWorkOutActivity extends Activity {
	SharedPreferences mPrefs = null;

	/**
	 * Created in onCreate; every other method uses it, so none may run before onCreate.
	 */
	private Facebook facebook;

	private static final String TAG = "FacebookPostActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		FacebookAutorize();

	}

	private void FacebookAutorize() {
		// Starts from the token saved by an earlier run, which is empty after any failed or
		// cancelled attempt.
		facebook.setAccessToken(Preferences.getFacebookAccessToken(mPrefs));

		// Asks for publish_stream, the permission that the "me/feed" POST in postMessageOnWall
		// relies on.
		facebook.authorize(this, new String[] { "publish_stream" },

		new Facebook.DialogListener() {

			public void onComplete(Bundle values) {

				// Function to handle complete event

				String access_token = facebook.getAccessToken();

				// Save
				Preferences
						.setFacebookAccessToken(mPrefs, access_token);
				myFacebookID();
				postMessageOnWall();
				finish();

			}

			public void onFacebookError(FacebookError error) {
				// Function to handle Facebook errors

				// Erase
				Preferences.setFacebookAccessToken(mPrefs, "");

				Log.i(TAG, error.toString());

			}

			public void onError(DialogError error) {

				Log.i(TAG, error.toString());
				// Erase
				Preferences.setFacebookAccessToken(mPrefs, "");

			}

			public void onCancel() {
				// Function to handle cancel event
				Log.i(TAG, "onCancel");
				// Erase
				Preferences.setFacebookAccessToken(mPrefs, "");
			}

		});
	}

	public void postMessageOnWall() {
		
		// Every field of the post is read from preferences; the "link" field gets the stored logo
		// URL.
		Bundle parameters = new Bundle();
		parameters.putString("message", Preferences.getFacebookMessage(mPrefs));
		parameters.putString("name", Preferences.getFacebookName(mPrefs));
		
		parameters.putString("caption", Preferences.getFacebookFirstLine(mPrefs));
		parameters.putString("description", Preferences.getFacebookSecondLine(mPrefs));
		parameters.putString("link", Preferences.getFacebookLogoURL(mPrefs));

		try {

			// facebook.request returns the reply as a String, so this call blocks until the server
			// answers.
			String response = facebook.request("me/feed", parameters, "POST");
			
			// A reply without the quoted "id" key counts as a failed post, so authorization is
			// started again and the error toast is shown.
			if (!response.contains("\"id\"")){
				// problem with message, 
				FacebookAutorize();
				tostada(getString(R.string.msg_fb_entry_error));
			} else {
				tostada(getString(R.string.msg_fb_entry_posted));
			}
			
			Log.i(TAG, response);
			finish();

		} catch (IOException e) {

			Log.i(TAG, e.toString());
			// The raw exception text is what the user sees.
			tostada(e.toString());
			finish();
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		facebook.authorizeCallback(requestCode, resultCode, data);
		
		Log.i(TAG, String.valueOf(resultCode));
	}

	public void throwInternetError(Exception e) {

		tostada(getString(R.string.msg_error_connection) + ": "
				+ e.getMessage());

	}

	/**
	 * runOnUiThread lets callers on any thread show a toast.
	 */
	public void tostada(final String s) {

		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), s,
						Toast.LENGTH_SHORT);

				toast.show();

			}
		});
	}

	public void myFacebookID() {

		try {
			// Only the profile's "id" is used: it is saved locally, then sent with the stored nick
			// and password so the server records it under action set_fb_id.
			String response = facebook.request("me");

			JSONObject fbinfo = new JSONObject(response);
			Log.i(TAG, response);
			if (fbinfo.has("id")) {

				Preferences.setFacebookID(mPrefs,
						fbinfo.getString("id"));

				List<NameValuePair> arrayFriends = new ArrayList<NameValuePair>();

				arrayFriends.add(new BasicNameValuePair("nick", Preferences
						.getUser(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("password",
						Preferences.getPassword(mPrefs)));

				arrayFriends.add(new BasicNameValuePair("accion", "set_fb_id"));
				arrayFriends.add(new BasicNameValuePair("fb_id", fbinfo
						.getString("id")));

				new HttpConnection(new Handler() {

					public void handleMessage(Message msg) {

						// Only failures are reported; a successful server reply is ignored.
						if (msg.what == HttpConnection.DID_ERROR) {

							throwInternetError((Exception) msg.obj);

						}

					};

				}).request(arrayFriends);

			}

		} catch (IOException e1) {
			Log.i(TAG, e1.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

}
