/*
 * Exercises the settings screen as a logged-in user reaches it from the wall's people tab. It
 * covers choosing an avatar from the camera, the gallery or Facebook, logging out, opening the
 * friend screens, and sending the love settings, the flirt sentence and the interest. It also
 * covers feedback, the about and conditions pages, and the return to Welcome when the session is
 * stale. Each test logs in a fresh user and opens the screen through settings(). It then checks
 * the effect where it lands: the next started activity, the latest dialog, a toast, the local
 * files, or the account as the server reports it through login().
 */
package com.gartanor.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.friends.InvitationsFromFriends;
import com.gartanor.friends.InvitationsFromLovers;
import com.gartanor.login.Welcome;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Static because JUnit builds a new instance for each test; incrementing it gives each test
	 * its own account, ajustes1, ajustes2 and so on, on the same server.
	 */
	private static int n;
	private String nick, id;

	@Before
	public void logIn() throws Exception {
		nick = "ajustes" + (++n);
		id = Host.logIn(nick);
		// Seeds a friend count and a friends cache taken straight from the server's amigos answer,
		// and turns network location on, before any screen is built.
		Preferences.setNumberFriends(p, "1");
		Preferences.setCacheFriendsVersion(p, Host.post("nick", nick, "password", "secreto", "accion", "amigos"));
		Host.networkLocation(true);
	}

	/** The settings as the configure menu of the people tab opens them. */
	private ActivityController<PreferencesActivity> settings() throws Exception {
		// The wall must be built and its tab 1 selected so the options menu comes from the people
		// tab's own activity.
		WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		wall.getTabHost().setCurrentTab(1);
		Activity tab = wall.getCurrentActivity();
		Menu menu = new RoboMenu(tab);
		tab.onCreateOptionsMenu(menu);
		// Selecting the first menu item makes the tab start the settings. That started intent is
		// what builds PreferencesActivity, so the screen runs with whatever the tab put in it.
		tab.onMenuItemSelected(0, menu.getItem(0));
		return Robolectric.buildActivity(PreferencesActivity.class, Host.started(tab)).setup();
	}

	private static void click(PreferencesActivity screen, String key) {
		// Calls the preference's click listener directly instead of clicking a list row; a key
		// with no preference or no listener makes this throw NullPointerException.
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Logs in as the test user with the shared password and returns the raw JSON, whose fields the
	 * polls below compare with what the screen sent.
	 */
	private String login() throws Exception {
		return Host.post("nick", nick, "password", "secreto", "accion", "login");
	}

	@Test
	public void aCameraPictureBecomesTheServedAvatar() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "user_display_picture");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Item 0 is the camera. The capture intent carries the Uri to write to, so the test writes
		// a 640 by 480 shot there and answers with an empty result intent.
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Host.takePicture(screen, shot, 640, 480);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Host.toast(app.getString(R.string.msg_avatar_uploaded));
		// The upload keeps a local copy named friend_ plus the user id plus .jpg, and the server's
		// copy of the 480-high shot is served 200 high.
		assertTrue(screen.getFileStreamPath("friend_" + id + ".jpg").exists());
		assertEquals(200, BitmapFactory.decodeStream(new URL(app.getString(R.string.url_avatar) + id).openStream()).getHeight());
	}

	@Test
	public void aGalleryWithNoAnswerAndNoFacebookIdAreRefused() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "user_display_picture");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The returned Uri names a provider no picture can be read from, so the gallery error is
		// expected.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/1")));
		Host.toast(app.getString(R.string.msg_error_gallery));

		click(screen, "user_display_picture");
		// Item 2 is Facebook; with no Facebook id stored it is refused with its own message.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.toast(app.getString(R.string.msg_error_no_fb_id));
	}

	@Test
	public void logOutClearsTheSessionAndGoesBackToWelcome() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "log_out");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the confirm click queued, so the session, the
		// Welcome intent and the SHUTDOWN broadcast are checked after the logout has run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!Preferences.isUserAlreadyLogged(p));
		assertEquals(Welcome.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		boolean shutdown = false;
		// Any broadcast so far with the SHUTDOWN action passes; order and count do not matter.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			shutdown |= "com.gartanor.SHUTDOWN".equals(sent.getAction());
		assertTrue(shutdown);
	}

	@Test
	public void requestsAndFindFriendsOpenTheirScreens() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "accept_reject_friends");
		assertEquals(InvitationsFromFriends.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, "accept_reject_lovers");
		assertEquals(InvitationsFromLovers.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, "refresh_friends");
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.connect_by_agenda) != null);
	}

	@Test
	public void animalAvailabilityAndShowPhotoAreSent() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "love_animal");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonGuardar).performClick();
		click(screen, "disponibility");
		ShadowDialog.getLatestDialog().findViewById(R.id.orange).performClick();
		// The orange choice is expected to reach the server as semaforo "1". The answer shows up
		// later, so the test polls for it through login().
		Host.until(() -> new JSONObject(login()).getString("semaforo").equals("1"));
		// show_avatar is written false first; the click must send that stored value, which the
		// server reports as foto "0".
		p.edit().putBoolean("show_avatar", false).commit();
		click(screen, "show_avatar");
		Host.until(() -> new JSONObject(login()).getString("foto").equals("0"));

		// With a wrong stored password the next send is refused by the server, and the screen
		// shows the love-sending error.
		Preferences.storeLoginAndPassword(p, nick, "caducada");
		click(screen, "show_avatar");
		Host.toast(app.getString(R.string.msg_error_sending_love));
	}

	@Test
	public void theSentenceAndInterestAreSentOnLeaving() throws Exception {
		ActivityController<PreferencesActivity> controller = settings();
		PreferencesActivity screen = controller.get();
		((EditTextPreference) screen.findPreference("flirt_sentence")).setText("Bailo fatal");
		((ListPreference) screen.findPreference("sexual_interest")).setValue("2");
		// Pausing the screen is what sends the sentence and the interest.
		controller.pause();
		Host.until(() -> new JSONObject(login()).getString("fraseligar").equals("Bailo fatal"));
		// The interest is checked from another account: after "2" is chosen, this user's card as a
		// new user sees it carries sexo "1".
		Host.newUser("miron" + n);
		Host.until(() -> new JSONArray(Host.post("nick", "miron" + n, "password", "secreto", "accion", "ver_fichas", "id_amigo", id))
				.getJSONObject(0).getString("sexo").equals("1"));
	}

	@Test
	public void feedbackIsSentAndAboutShowsTheVersion() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "feedback");
		Dialog feedback = ShadowDialog.getLatestDialog();
		((EditText) feedback.findViewById(R.id.txtMessage)).setText("Más locales, por favor");
		feedback.findViewById(R.id.buttonMessage).performClick();
		Host.toast(app.getString(R.string.msg_feedback_sent));
		click(screen, "about");
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString().startsWith("[ version: 1.0"));
	}

	@Test
	public void theConditionsOpenTheirThreePages() throws Exception {
		PreferencesActivity screen = settings().get();
		click(screen, "cond_servicio");
		Intent license = shadowOf(screen).getNextStartedActivity();
		// The conditions open their own screen from the intent the settings started. Each of its
		// three entries must open the matching URL, and that URL must serve a page with an h1
		// heading.
		PreferencesLicenseActivity pages = Robolectric.buildActivity(PreferencesLicenseActivity.class, license).setup().get();
		String[][] entries = { { "cond_servicio", "url_cond_service" }, { "cond_privacidad", "url_cond_privacy" },
				{ "cond_adicionales", "url_cond_aditional" } };
		for (String[] entry : entries) {
			Preference preference = pages.findPreference(entry[0]);
			preference.getOnPreferenceClickListener().onPreferenceClick(preference);
			// Resources are looked up by name in the com.pritetix package, where R lives.
			String url = app.getString(app.getResources().getIdentifier(entry[1], "string", "com.pritetix"));
			assertEquals(url, shadowOf(pages).getNextStartedActivity().getDataString());
			assertTrue(new String(Host.read(new URL(url).openStream()), "UTF-8").contains("<h1>"));
		}
	}

	@Test
	public void aStaleSessionGoesBackToWelcome() throws Exception {
		ActivityController<PreferencesActivity> controller = settings();
		// A friends cache that holds only login "0" makes the next resume close the settings.
		Preferences.setCacheFriendsVersion(p, "{\"login\":\"0\"}");
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
	}
}
