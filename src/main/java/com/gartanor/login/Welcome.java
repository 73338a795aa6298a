/*
 * Entry screen for signing in. A user already marked as logged in, according to the default
 * SharedPreferences, is sent straight to WallActivity. Otherwise the stored user data is reset,
 * and three buttons lead to mail sign-up, account login or Facebook sign-in. Each route starts its
 * activity with a fade and finishes this one, so pressing Back does not return here.
 */
package com.gartanor.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.gartanor.facebook.FacebookGetInfoActivity;
import com.gartanor.preferences.Preferences;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

public class Welcome extends Activity {
    
    SharedPreferences mPrefs;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Checked before the layout is set. When the user is not logged in, resetUserData clears
		// the stored user state before any of the sign-in routes below can be taken.
		if(Preferences.isUserAlreadyLogged(mPrefs)){
		    startActivity(new Intent(this, WallActivity.class) );
            finish();
        }
		else{
		    Preferences.resetUserData(mPrefs, this);
            
		}
		
		setContentView(R.layout.welcome);
		
		findViewById(R.id.connect_by_mail)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				startActivity(new Intent(Welcome.this, NewUser.class) );
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				finish();
			}
		});
		
		findViewById(R.id.login_account)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				startActivity(new Intent(Welcome.this, Login.class) );					
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);				
				finish();
			}
		});
		
		findViewById(R.id.connect_by_facebook)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0){
			    startActivity( new Intent(Welcome.this, FacebookGetInfoActivity.class) );
			    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            	finish();
			}
		});
	}
	
	/**
	 * Shows the message as a short toast tied to this activity.
	 */
	public void tostada(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Prefixes the exception message with the app name, for example "<app name>: timeout", and
	 * shows it through tostada.
	 */
	public void throwInternetError(Exception e)
	{
		tostada(getString(R.string.app_name) + ": " + e.getMessage());
	}

	
	
}
