/*
 * Portrait preference screen inflated from R.layout.preferences_license. Its three entries open
 * the service terms, privacy terms and additional terms, whose URLs come from string resources,
 * through an ACTION_VIEW intent with a fade transition. The click listeners are wired in onCreate
 * after addPreferencesFromResource, because findPreference can only find entries that have already
 * been inflated.
 */
package com.gartanor.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.pritetix.R;

@SuppressWarnings("deprecation")
public class PreferencesLicenseActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	Context context;
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences_license);
        
        context = this;
        
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
	    // Each key must name an entry in the inflated resource. findPreference returns null for an
	    // unknown key, and the setOnPreferenceClickListener call below would then throw.
	    Preference condServicio 	= (Preference) findPreference("cond_servicio");
	    Preference condPrivacidad 	= findPreference("cond_privacidad");
	    Preference condAdicionales 	= findPreference("cond_adicionales");
		
	    condServicio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_cond_service))));
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				// Returning true marks the click as handled, so the Preference does not run its
				// own default click behaviour.
				return true;
			}
		});
		
	    condPrivacidad.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_cond_privacy))));
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		});
		
	    condAdicionales.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_cond_aditional))));
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		});
		
	    
	}

	/**
	 * Empty callback required by the OnSharedPreferenceChangeListener interface.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
	}
}
