/*
 * Signs the user in to Facebook without naming extra permissions. On success it saves the token,
 * stores the Facebook id locally and sends it to the app's own server before closing. onCreate
 * triggers FacebookAutorize; the listener's onComplete calls myFacebookID and then finish(), while
 * the error and cancel callbacks only log and wipe the stored token. onActivityResult forwards
 * results to the Facebook object so that an authorization finished in another activity reaches the
 * listener.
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

public class FacebookRetrievePhotoActivity extends Activity {
	SharedPreferences mPrefs = null;

	private Facebook facebook;

	private static final String TAG = "FacebookRetrievePhotoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		FacebookAutorize();

	}

	private void FacebookAutorize() {
		// Seeds the token saved earlier; it is empty after any failed or cancelled attempt.
		facebook.setAccessToken(Preferences.getFacebookAccessToken(mPrefs));

		// The scope array holds one empty string, so no permission beyond the basic sign-in is
		// named.
		facebook.authorize(this, new String[] {""},

		new Facebook.DialogListener() {

			public void onComplete(Bundle values) {

				// Function to handle complete event

				String access_token = facebook.getAccessToken();

				// Save
				Preferences
						.setFacebookAccessToken(mPrefs, access_token);
				myFacebookID();
				// finish() runs right after the server request is started, so the server's reply
				// can arrive while the activity is finishing.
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

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		facebook.authorizeCallback(requestCode, resultCode, data);
		
		Log.i(TAG, String.valueOf(resultCode));
	}


	public void throwInternetError(Exception e) {

		tostada(getString(R.string.msg_error_connection) + ": "
				+ e.getMessage());

	}

	/**
	 * Uses the application context and the UI thread, so it can be called from the server reply
	 * handler even after finish().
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
			// Blocking request for the signed-in profile; an IOException is only logged and a
			// malformed reply only prints a stack trace, with no toast either way.
			String response = facebook.request("me");

			JSONObject fbinfo = new JSONObject(response);
			Log.i(TAG, response);
			// With no "id" in the reply, nothing is saved or sent.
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

						if (msg.what == HttpConnection.DID_ERROR) {

							// A connection failure shows the connection error text followed by the
							// exception message.
							throwInternetError((Exception) msg.obj);

						} else if (msg.what == HttpConnection.DID_SUCCEED) {

							// A reply flagged DID_SUCCEED produces the avatar retry toast; other
							// message codes are ignored.
							tostada(getString(R.string.msg_fb_avatar_retry));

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
