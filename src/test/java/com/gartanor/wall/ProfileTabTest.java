package com.gartanor.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gartanor.preferences.Preferences;
import com.pritetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

	@Test
	public void showsWhatUpdatesStoredAndRedrawsOnRefresh() {
		ProfileTab tab = Robolectric.buildActivity(ProfileTab.class).setup().get();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(tab);
		Preferences.setPartyLevel(p, "3");
		Preferences.setPartyLevelPercentage(p, "45");
		Preferences.setLastPodium(p, "{\"primero\":\"ana\",\"segundo\":\"leo\",\"tercero\":\"eva\",\"posicion\":\"4\"}");
		tab.sendBroadcast(new Intent("com.gartanor.REFRESH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45%", ((TextView) tab.findViewById(R.id.progresstext)).getText().toString());
		assertEquals(tab.getString(R.string.msg_gartanor_level) + "3",
				((TextView) tab.findViewById(R.id.titlefiestometer)).getText().toString());
		assertEquals("1. ana  2. leo  3. eva\n4. ", ((TextView) tab.findViewById(R.id.titlepodium)).getText().toString());
	}
}
