/*
 * An activity that fills the profile layout from the default shared preferences. It registers
 * itself as a change listener in onCreate and unregisters in onDestroy, and showWall reruns on
 * every change to any key and on every resume. An empty level or percentage shows as "0", and the
 * stored podium JSON becomes two lines of text, or nothing if it cannot be read.
 */
package com.gartanor.wall;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartanor.preferences.Preferences;
import com.pritetix.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab 0: the user's own wall, from what UpdatesService stored (party level, profile views, the
 * podium among friends) and the last venue. Redrawn whenever one of them is stored.
 */
public class ProfileTab extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** The near venues dialog of a check-in; VenueNearAdapter closes it once checked in. */
	public static Dialog dialognearvenues;

	private SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Fires for every key, including ones showWall does not read, so each stored value redraws
		// the whole wall.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		showWall();
	}

	@Override
	public void onResume() {
		super.onResume();
		showWall();
	}

	@Override
	public void onDestroy() {
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void showWall() {
		String level = Preferences.getPartyLevel(mPrefs);
		String percentage = Preferences.getPartyLevelPercentage(mPrefs);
		((TextView) findViewById(R.id.titlefiestometer)).setText(getString(R.string.msg_gartanor_level)
				+ (level.length() == 0 ? "0" : level));
		((TextView) findViewById(R.id.progresstext)).setText((percentage.length() == 0 ? "0" : percentage) + "%");
		// An empty or non-numeric percentage makes parseInt fail, so the needle drops to 0
		// instead.
		try {
			((ProgressBar) findViewById(R.id.aguja)).setProgress(Integer.parseInt(percentage));
		} catch (NumberFormatException e) {
			((ProgressBar) findViewById(R.id.aguja)).setProgress(0);
		}
		((TextView) findViewById(R.id.points)).setText(getString(R.string.msg_wall_views) + ": "
				+ Preferences.getNumberOfMyProfileViews(mPrefs));
		((TextView) findViewById(R.id.title_last_photo)).setText(Preferences.getLastVenueName(mPrefs));
		((TextView) findViewById(R.id.titlepodium)).setText(podium(Preferences.getLastPodium(mPrefs)));
	}

	/** The stored "rankingamigos" answer: the first three friends and my own place. */
	private String podium(String stored) {
		try {
			JSONObject podium = new JSONObject(stored);
			// For example, primero "a", segundo "b", tercero "c" and posicion "5" give "1. a  2. b
			// 3. c" and then "5. " followed by the stored user name.
			return "1. " + podium.getString("primero") + "  2. " + podium.getString("segundo") + "  3. "
					+ podium.getString("tercero") + "\n" + podium.getString("posicion") + ". "
					+ Preferences.getUser(mPrefs);
		} catch (JSONException e) {
			// Invalid JSON, including an empty stored string, or any missing key gives empty text.
			return "";
		}
	}
}
