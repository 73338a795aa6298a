/*
 * Signs the user in to Facebook with email and birthday permissions and reads their profile. It
 * asks the server, with accion=login_fb, whether that Facebook id belongs to an account, then
 * routes the user. onComplete of the login dialog stores the token and calls myFacebookData. That
 * method sends the id through HttpConnection.requestEmail, and a Handler turns the reply into a
 * move to Login or NewUser. The activity stays open until the reply arrives, unless it fails
 * earlier, and every routing path ends in finish().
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

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.gartanor.http.HttpConnection;
import com.gartanor.login.Login;
import com.gartanor.login.NewUser;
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

public class FacebookGetInfoActivity extends Activity {

	private Facebook facebook;
	private static final String TAG = "FacebookPostActivity";

	SharedPreferences mPrefs = null;
	/**
	 * Application context, used to build the Login and NewUser intents inside the reply handler.
	 */
	Context c = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		c = getApplicationContext();
		new AsyncFacebookRunner(facebook);

		FacebookAutorize();
	}

	private void FacebookAutorize() {
		facebook.setAccessToken(Preferences.getFacebookAccessToken(mPrefs));

		// The requested permissions are passed as a single array element holding both names.
		facebook.authorize(this, new String[] { "email, user_birthday" },
				new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						String token = facebook.getAccessToken();
						Preferences.setFacebookAccessToken(mPrefs, token);
						// No finish() here. The reply handler started by myFacebookData decides
						// where the user goes.
						myFacebookData();
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Preferences.setFacebookAccessToken(mPrefs, "");
						tostada(e.getMessage());
						Log.i(TAG, e.toString());
					}

					@Override
					public void onError(DialogError e) {
						Log.i(TAG, e.toString());
						tostada(e.getMessage());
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
		Log.i(TAG, String.valueOf(resultCode));
	}

	// Producimos un error que indica que hay problenas de conexion
	public void throwInternetError(Exception e) {
		tostada(getString(R.string.msg_error_connection) + ": "
				+ e.getMessage());
	}

	public void tostada(final String s) {

		runOnUiThread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
				toast.show();

			}
		});
	}

	/**
	 * Requests "me" and, when the profile has an "id", stores it and sends it to the server. The
	 * outcome is handled asynchronously by the handler below. With no "id" the activity simply
	 * finishes, and IOException or JSONException also finish it.
	 */
	public void myFacebookData() {
		try {
			String jsonData = facebook.request("me");
			JSONObject fbinfo = new JSONObject(jsonData);

			if (fbinfo.has("id")) {

				List<NameValuePair> arrayFb = new ArrayList<NameValuePair>();

				// optString returns "" for absent fields, so birthday and email may reach NewUser
				// empty when those permissions were not granted. Captured as finals for the
				// handler's use.
				final String birthday = fbinfo.optString("birthday");
				final String email = fbinfo.optString("email");
				final String id = fbinfo.getString("id");

				arrayFb.add(new BasicNameValuePair("accion",
						"login_fb"));
				arrayFb.add(new BasicNameValuePair("fb_id", fbinfo
						.getString("id")));

				Preferences.setFacebookID(mPrefs, fbinfo.getString("id"));

				HttpConnection conexion;

				// DID_ERROR shows a connection toast and finishes. DID_SUCCEED treats obj as the
				// raw reply string and parses it as a JSON array of user objects.
				Handler handler = new Handler() {
					public void handleMessage(Message notificacion) {

						if (notificacion.what == HttpConnection.DID_ERROR) {
							throwInternetError((Exception) notificacion.obj);
							finish();
						}

						// 2: successful response
						if (notificacion.what == HttpConnection.DID_SUCCEED) {
							try {
								JSONArray arrayUsers;

								arrayUsers = new JSONArray(
										(String) notificacion.obj);

								// Any count but one, for example an empty array or two matches,
								// shows the multiple-users message and opens Login. The return
								// skips the cache-version store below.
								if (arrayUsers.length() != 1) {
									tostada(getString(R.string.multiple_users));
									Intent xSolicitudes = new Intent(c,
											Login.class);
									startActivity(xSolicitudes);
									finish();
									return;
								} else {
									JSONObject user = arrayUsers
											.getJSONObject(0);

									// An "ok" of "0" means no account for this id: NewUser opens
									// prefilled with birthday, email and id. Any other "ok" value
									// starts nothing, and the activity stays open.
									if (user.has("ok")) {
										if (user.getString("ok").equals("0")) {
											Intent xSolicitudes = new Intent(
													c, NewUser.class);

											xSolicitudes.putExtra("birthday",
													birthday);
											xSolicitudes.putExtra("email",
													email);
											xSolicitudes.putExtra("id", id);

											startActivity(xSolicitudes);
											finish();
										}

									}

									else {
										// Without an "ok" key the object is taken as an existing
										// account. Its nick is stored with an empty password
										// before Login opens.
										Intent xSolicitudes = new Intent(c,
												Login.class);

										Preferences.storeLoginAndPassword(
												mPrefs, user.getString("nick"),
												"");

										startActivity(xSolicitudes);
										finish();
									}

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Guardamos la version de cache
							Preferences.setCacheFriendsVersion(mPrefs,
									(String) notificacion.obj);
						}
					}
				};

				conexion = new HttpConnection(handler);

				conexion.requestEmail(arrayFb);
			}

			else
				finish();
		} catch (IOException e) {
			Log.i(TAG, e.toString());
			// A failed profile request shows the connection error toast and ends the activity.
			throwInternetError(e);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}

	}
}
