/*
 * Shows the login form, prefilled from stored preferences, and sends the entered nick and password
 * as a login request through HttpConnection. The reply arrives as a message on a Handler. On
 * success the JSON profile and venue fields are saved to preferences and WallActivity replaces
 * this screen. The login button and progress bar act as shared state: the request hides the button
 * and shows the bar, so every failure path must swap them back.
 */
package com.gartanor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Login extends Activity {

	SharedPreferences mPrefs;
	TextView txtuser, txtpass;
	ProgressBar progresslogin;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_form);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		txtuser = (TextView) findViewById(R.id.txtuser);
		txtpass = (TextView) findViewById(R.id.txtpass);
		progresslogin = (ProgressBar) findViewById(R.id.progresslogin);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
		
		findViewById(R.id.button_login_user).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields must be non-empty; a nick of only spaces still passes here and is
				// trimmed only when the request is built.
				if (txtuser.getText().toString().length() != 0 && txtpass.getText().toString().length() != 0) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtpass.getWindowToken(), 0);
					
					requestLoginCredentials(txtuser.getText().toString(), txtpass.getText().toString());
				} else {
					tostada(getString(R.string.msg_error_user_pass_missing));
					findViewById(R.id.button_login_user).setVisibility(View.VISIBLE);
					progresslogin.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.button_forgot_pass).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_forgot_pass)));
				startActivity(i);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		});
		
		// The stored password is only filled in when a stored user exists.
		if (Preferences.getUser(mPrefs).length() > 0) {
			txtuser.setText(Preferences.getUser(mPrefs));
			if (Preferences.getPassword(mPrefs).length() > 0) {
				txtpass.setText(Preferences.getPassword(mPrefs));
			}
		}
	}

	public void tostada(String text) {
		Toast.makeText(Login.this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the exception's message after "Error: " and gives back the button so the user can
	 * retry.
	 */
	public void throwInternetError(Exception e) {
		findViewById(R.id.button_login_user).setVisibility(View.VISIBLE);
		progresslogin.setVisibility(View.GONE);
		tostada("Error: " + e.getMessage());
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes the activity; the views are reset afterwards so the
		// form is not left in its loading state.
		super.onBackPressed();
		findViewById(R.id.button_login_user).setVisibility(View.VISIBLE);
		progresslogin.setVisibility(View.GONE);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Hiding the button during the request keeps the user from sending a second login while the
	 * first is pending.
	 */
	public void requestLoginCredentials(final String user, final String pass) {

		List<NameValuePair> arrayLogin = new ArrayList<NameValuePair>();
		// Only the nick is trimmed; the password is sent exactly as typed.
		arrayLogin.add(new BasicNameValuePair("nick", user.trim()));
		arrayLogin.add(new BasicNameValuePair("password", pass));
		arrayLogin.add(new BasicNameValuePair("accion", "login"));

		progresslogin.setVisibility(View.VISIBLE);
		findViewById(R.id.button_login_user).setVisibility(View.GONE);

		// A Handler built without a Looper binds to the calling thread, here the UI thread from
		// the click listener, so handleMessage may touch views directly.
		HttpConnection connection = new HttpConnection(new Handler() {
			@Override
			public void handleMessage(Message message) {
				// 1: request failed, 2: request succeeded
				if (message.what == HttpConnection.DID_ERROR) {
					Exception e = (Exception) message.obj;
					throwInternetError(e);

				} else if (message.what == HttpConnection.DID_SUCCEED) {
					String response = (String) message.obj;
					try {
						JSONObject json_data = new JSONObject(response);

						// getString throws when a key is absent, so a missing field here or below
						// lands in the catch and shows the connection error. Preferences written
						// before the missing key stay written.
						if (json_data.getString("login").equals("1")) {

							// Credentials, id and sex are written only when no user is recorded as
							// logged, so earlier values are kept. The stored user is the untrimmed
							// one the caller passed.
							if (!Preferences.isUserAlreadyLogged(mPrefs)) {
								Preferences.storeLoginAndPassword(mPrefs, user, pass);
								Preferences.setOwnUserId(mPrefs, json_data.getString("id"));
								Preferences.setUserSex(mPrefs, json_data.getString("sexo"));
							}
							
							Preferences.setLastVenue(mPrefs, json_data.getString("nombre_garito"),
									json_data.getString("chicos"), json_data.getString("chicas"),
									json_data.getString("estrellas"), json_data.getString("posicion_garito"),
									json_data.getString("url"), "0");
							
							Preferences.setLoveSemaphore(mPrefs, json_data.getString("semaforo"));
							Preferences.setLoveAnimal(mPrefs, json_data.getString("perfil"));
							Preferences.setLoveMessage(mPrefs, json_data.getString("fraseligar"));
							Preferences.setLoveShowPhoto(mPrefs, json_data.getString("foto"));
							
							// Only the exact string "0" disables the feature; any other value, for
							// example "2", enables it.
							if(json_data.getString("semaforo").equals("0")){
								Preferences.setLoveEnabled(mPrefs, false);
							}else{
								Preferences.setLoveEnabled(mPrefs, true);
							}

							startActivity(new Intent(Login.this, WallActivity.class));
							overridePendingTransition(R.anim.fadein, R.anim.fadeout);
							// Finishing removes the login screen, so back from the wall does not
							// return here.
							finish();
						} else {
							tostada(getString(R.string.msg_wrong_user_pass));
							findViewById(R.id.button_login_user).setVisibility(View.VISIBLE);
							progresslogin.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						findViewById(R.id.button_login_user).setVisibility(View.VISIBLE);
						progresslogin.setVisibility(View.GONE);
						tostada(getString(R.string.msg_error_connection));
					}
				}
			}
		});
		connection.request(arrayLogin);
	}
}
