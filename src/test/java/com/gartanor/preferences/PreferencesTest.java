/*
 * Checks the Preferences helpers one rule at a time: what counts as logged in, how server love
 * fields map onto screen settings, how a cached flirt list is parsed, and how a notification's
 * date field is split into parts.
 */
package com.gartanor.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartanor.types.Flirt;
import com.gartanor.types.NotificationMessage;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void loggedInNeedsBothUserAndPassword() {
		// A login with an empty password is not a session, and neither is an empty login with an
		// empty password.
		Preferences.storeLoginAndPassword(p, "ana", "");
		assertFalse(Preferences.isUserAlreadyLogged(p));
		Preferences.storeLoginAndPassword(p, "ana", "secreto");
		assertTrue(Preferences.isUserAlreadyLogged(p));
		Preferences.storeLoginAndPassword(p, "", "");
		assertFalse(Preferences.isUserAlreadyLogged(p));
	}

	@Test
	public void serverShowPhotoIsTheScreensShowAvatarAndAnEmptySemaphoreKeepsTheStoredOne() {
		Preferences.setLoveShowPhoto(p, "1");
		assertTrue(p.getBoolean("show_avatar", false));
		Preferences.setLoveSemaphore(p, "1");
		// An empty semaphore argument leaves the stored "1" alone. The sentence is stored under
		// flirt_sentence, and the final false clears the show-avatar flag that was set just
		// before.
		Preferences.setLoveState(p, true, "hola", "", "", "3", false);
		assertEquals("1", Preferences.getLoveSemaphore(p));
		assertEquals("hola", p.getString("flirt_sentence", ""));
		assertFalse(Preferences.getLoveShowAvatar(p));
	}

	@Test
	public void cachedFlirtsSkipTheHeaderAndAStatusIsNoList() {
		// The first element carries only a total and is skipped, so one header plus one flirt
		// gives a list of size one.
		Preferences.setCacheFlirts(p, "[{\"total\":\"1\"},{\"nick\":\"eva\",\"perc2end\":\"40\",\"mensaje\":\"hola\","
				+ "\"perfil\":\"3\",\"id\":\"7\",\"horas\":\"5\"}]");
		ArrayList<Flirt> flirts = Preferences.getCacheFlirts(p);
		assertEquals(1, flirts.size());
		assertEquals("eva", flirts.get(0).getNick());
		assertEquals("5", flirts.get(0).getHoras());
		// A lone status object yields null rather than an empty list, and so does an empty string.
		Preferences.setCacheFlirts(p, "[{\"ok\":\"0\"}]");
		assertNull(Preferences.getCacheFlirts(p));
		Preferences.setCacheFlirts(p, "");
		assertNull(Preferences.getCacheFlirts(p));
	}

	@Test
	public void notificationsCarryTheirDateParts() {
		// The date-time string under fecha is split into six integer parts, from the year down to
		// the seconds.
		Preferences.setLastNotifications(p, "[{\"codigo\":\"03\",\"id\":\"9\",\"nick\":\"leo\",\"fecha\":\"2026-12-05 23:41:07\"}]");
		NotificationMessage n = Preferences.getNotificationList(p).get(0);
		assertEquals("03", n.getCode());
		assertEquals("9", n.getId());
		assertEquals(2026, n.getYear());
		assertEquals(12, n.getMonth());
		assertEquals(5, n.getDay());
		assertEquals(23, n.getHour());
		assertEquals(41, n.getMinute());
		assertEquals(7, n.getSeconds());
	}
}
