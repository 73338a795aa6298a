/*
 * Runs gartanorService under Robolectric for a logged-in user and follows it through its
 * broadcasts. On creation it sends UPDATE, and a LOCSTART broadcast makes it listen for location.
 * A simulated fix is stored and announced with LOCATED, and LOCSTOP removes its listener again.
 */
package com.gartanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gartanor.Host;
import com.gartanor.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class gartanorServiceTest {

	/**
	 * Lists the actions of every broadcast the application has sent so far, so later checks also
	 * see earlier broadcasts.
	 */
	private List<String> sent(Application app) {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			actions.add(i.getAction());
		return actions;
	}

	@Test
	public void ticksUpdatesAndLocatesBetweenStartAndStop() throws Exception {
		Host.logIn("servicio");
		final Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(gartanorService.class).create();
		// Idling the main looper lets the work queued at creation run before the test looks for
		// the UPDATE broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent(app).contains("com.gartanor.UPDATE"));

		app.sendBroadcast(new Intent("com.gartanor.LOCSTART"));
		shadowOf(Looper.getMainLooper()).idle();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		here.setAccuracy(25);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix at latitude 40.4168 is expected back from the preferences as the string
		// "40.4168".
		shadowOf(lm).simulateLocation(here);
		Host.until(() -> sent(app).contains("com.gartanor.LOCATED"));
		assertEquals("40.4168", Preferences.getLastLatitude(PreferenceManager.getDefaultSharedPreferences(app)));

		app.sendBroadcast(new Intent("com.gartanor.LOCSTOP"));
		shadowOf(Looper.getMainLooper()).idle();
		// After LOCSTOP the location manager must have no update listeners left.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
