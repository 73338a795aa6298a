/*
 * Robolectric tests of WallActivity, the tabbed home screen, as a whole, run against the server
 * reached through Host. Each test logs in a fresh muro user with network location on. Tests build
 * the wall with wall(), act through its views, its broadcasts (UPDATE, SHUTDOWN, REFRESHMYPHOTOS
 * elsewhere) or the server through Host.post, and then check preferences, notifications, started
 * activities and services, and server answers. idle() and Host.until give work on background
 * threads time to post its results back to the main looper. ProfileTab.dialognearvenues is static
 * and shared, and checkIn reads it after every click.
 */
package com.gartanor.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.login.Login;
import com.gartanor.preferences.Preferences;
import com.gartanor.service.gartanorService;
import com.pritetix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Static, because JUnit makes a new instance per test; it keeps nicks such as muro4 unique
	 * across the tests in one run.
	 */
	private static int n;
	private String nick, id;

	@Before
	public void logIn() throws Exception {
		nick = "muro" + (++n);
		id = Host.logIn(nick);
		Host.networkLocation(true);
	}

	private WallActivity wall() {
		return Robolectric.buildActivity(WallActivity.class).setup().get();
	}

	/**
	 * Twenty rounds of running the main looper and sleeping 10 ms, about 200 ms in all, so
	 * background results that post back to the main thread get handled before assertions.
	 */
	private void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void aFirstRunOpensFiveTabsAsksForFriendsAndUpdatesTheProfile() throws Exception {
		final WallActivity wall = wall();
		assertEquals(5, wall.getTabHost().getTabWidget().getTabCount());
		// On a first run the add-friends dialog is shown, recognised by its connect_by_agenda
		// view.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.connect_by_agenda) != null);
		// Both caches must fill before the profile is read: the friends cache holds the user's own
		// nick, and the last podium names him.
		Host.until(() -> Preferences.getCacheFriendsVersion(p).contains("\"nick\":\"" + nick + "\""));
		Host.until(() -> Preferences.getLastPodium(p).contains(nick));
		// Visits tab 1 before returning to tab 0, and the profile found there must then show the
		// user first on its podium.
		wall.getTabHost().setCurrentTab(1);
		wall.getTabHost().setCurrentTab(0);
		final ProfileTab profile = (ProfileTab) wall.getCurrentActivity();
		Host.until(() -> ((TextView) profile.findViewById(R.id.titlepodium)).getText().toString().contains("1. " + nick));

		wall.getTabHost().setCurrentTab(4);
		// Back pressed on tab 4 is delivered to that child activity, and the wall must end on tab
		// 0 after idling.
		wall.getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(0, wall.getTabHost().getCurrentTab());
	}

	/**
	 * Opens the near-venues dialog, waits for the static dialog to show, clicks the venue at the
	 * given row, accepts the confirmation and idles. Rows 0, 1 and 2 lead to the outcomes checked
	 * in checkInAtANearVenueAndItsRefusals.
	 */
	private void checkIn(WallActivity wall, int row) throws Exception {
		wall.findViewById(R.id.checkin).performClick();
		Host.until(() -> ProfileTab.dialognearvenues != null && ProfileTab.dialognearvenues.isShowing());
		ListView list = (ListView) ProfileTab.dialognearvenues.findViewById(R.id.venue_list);
		list.getAdapter().getView(row, null, list).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the title logo drawable was created from, so tests can compare it
	 * with top_logo or top_logo_on.
	 */
	private static int logo(WallActivity wall) {
		return shadowOf(((ImageView) wall.findViewById(R.id.titlelogo)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rightAfterLogInACheckInShowsOnTheProfileAndTheTopBar() throws Exception {
		// Logs in through the real Login screen, and the wall is built from the intent
		// Host.started returns for it, as a user would reach it.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtuser)).setText(nick);
		((EditText) login.findViewById(R.id.txtpass)).setText("secreto");
		login.findViewById(R.id.button_login_user).performClick();
		WallActivity wall = Robolectric.buildActivity(WallActivity.class, Host.started(login)).setup().get();
		// Before any check-in the plain logo shows and the venue title is hidden; after it the
		// venue name and top_logo_on take their place.
		assertEquals(R.drawable.top_logo, logo(wall));
		assertEquals(View.GONE, wall.findViewById(R.id.titlevenue).getVisibility());

		checkIn(wall, 0);
		final ProfileTab profile = (ProfileTab) wall.getCurrentActivity();
		Host.until(() -> text(profile, R.id.title_last_photo).equals("Sala Luna"));
		assertEquals("Sala Luna", text(wall, R.id.titlevenue));
		assertEquals(View.VISIBLE, wall.findViewById(R.id.titlevenue).getVisibility());
		assertEquals(R.drawable.top_logo_on, logo(wall));

		// The UPDATE broadcast makes the profile fetch again, after which progress reads 20% and
		// the podium lists the user first.
		wall.sendBroadcast(new Intent("com.gartanor.UPDATE"));
		Host.until(() -> text(profile, R.id.progresstext).equals("20%")
				&& text(profile, R.id.titlepodium).equals("1. " + nick + "  2. -  3. -\n1. " + nick));
	}

	@Test
	public void checkInAtANearVenueAndItsRefusals() throws Exception {
		Host.at(nick, "40.4169", "-3.7037");
		WallActivity wall = wall();
		checkIn(wall, 0);
		Host.toast(wall.getString(R.string.msg_user_in_venue) + " Sala Luna");
		// The check-in is confirmed three ways: in preferences, in the server's level answer, and
		// in the friends list the server returns.
		assertEquals("1", Preferences.getLastVenueID(p));
		assertEquals("Sala Luna", Preferences.getLastVenueName(p));
		assertEquals("1", new JSONObject(Host.post("nick", nick, "password", "secreto", "accion", "nivel")).getString("venue"));
		assertTrue(Host.post("nick", nick, "password", "secreto", "accion", "amigos").contains("\"garito\":\"Sala Luna\""));

		// A repeat check-in at the same venue only closes the dialog, without the refusals the
		// next two rows give.
		checkIn(wall, 0);
		Host.until(() -> !ProfileTab.dialognearvenues.isShowing());
		checkIn(wall, 1);
		Host.toast(wall.getString(R.string.msg_usr_check_in_fast));
		checkIn(wall, 2);
		Host.toast(wall.getString(R.string.msg_usr_checkin_far_away));
	}

	@Test
	public void aPokeBecomesANotificationAndThePokersCardWithPokeBack() throws Exception {
		// The friend pokes the user on the server before any wall exists, so the poke has to
		// arrive through the UPDATE broadcast.
		String friendId = Host.newUser("amigo" + n);
		Host.befriend(nick, "amigo" + n, friendId, id);
		Preferences.setNumberFriends(p, "1");
		Host.post("nick", "amigo" + n, "password", "secreto", "accion", "pokear", "pokear", id);
		Preferences.setCacheFriendsVersion(p, Host.post("nick", nick, "password", "secreto", "accion", "amigos"));

		app.sendBroadcast(new Intent("com.gartanor.UPDATE"));
		Host.until(() -> Preferences.getLastPoke(p).contains(friendId));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The poke leaves exactly one notification, and the stored last poke names the friend's
		// id.
		assertEquals(1, shadowOf(nm).size());

		// Opening the wall shows the poker's card; send_touch pokes back, which the friend's
		// notifications then carry.
		wall();
		Host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.friendname) != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.friendname)).getText().toString().equals("amigo" + n));
		Dialog card = ShadowDialog.getLatestDialog();
		card.findViewById(R.id.send_touch).performClick();
		Host.until(() -> Host.post("nick", "amigo" + n, "password", "secreto", "accion", "notificaciones").contains("\"codigo\":\"03\""));
	}

	/** What the next notification that the updates post opens: its activity and its id extra. */
	private String nextNotificationOpens() throws Exception {
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		app.sendBroadcast(new Intent("com.gartanor.UPDATE"));
		Host.until(() -> shadowOf(nm).size() == 1);
		Intent intent = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		return intent.getComponent().getShortClassName() + ":" + intent.getStringExtra("id_ligue");
	}

	@Test
	public void eachNotificationKindOpensWhatItIsFor() throws Exception {
		String fan = "fanatico" + n;
		String fanId = Host.newUser(fan);
		Host.post("nick", fan, "password", "secreto", "accion", "addfriends", "idfriends", id);
		assertEquals("com.gartanor.friends.InvitationsFromFriends:null", nextNotificationOpens());
		// The request's qr is read back from the user's pending requests and posted with the qr
		// action, after which the fan can open a chat.
		Host.post("nick", fan, "password", "secreto", "accion", "peticionligar", "id_ligue", id);
		assertEquals("com.gartanor.friends.InvitationsFromLovers:null", nextNotificationOpens());
		String qr = new JSONArray(Host.post("nick", nick, "password", "secreto", "accion", "verpeticionesligar"))
				.getJSONObject(0).getString("qr");
		Host.post("nick", nick, "password", "secreto", "accion", "qr", "qr", qr);
		Host.post("nick", fan, "password", "secreto", "accion", "new_chat", "id_ligue", id, "chat", "hola");
		assertEquals("com.gartanor.chat.ChatWindow:" + fanId, nextNotificationOpens());

		// a message from a second flirt opens the chat with her, not the first one
		String other = "otra" + n;
		String otherId = Host.newUser(other);
		Host.post("nick", other, "password", "secreto", "accion", "peticionligar", "id_ligue", id);
		// The second request's notification is drained here so that the next call sees only the
		// chat message.
		nextNotificationOpens();
		qr = new JSONArray(Host.post("nick", nick, "password", "secreto", "accion", "verpeticionesligar"))
				.getJSONObject(0).getString("qr");
		Host.post("nick", nick, "password", "secreto", "accion", "qr", "qr", qr);
		Host.post("nick", other, "password", "secreto", "accion", "new_chat", "id_ligue", id, "chat", "hola");
		assertEquals("com.gartanor.chat.ChatWindow:" + otherId, nextNotificationOpens());
	}

	@Test
	public void theSeededNoticeAndPrizesReachTheirOwnerAfterLogIn() throws Exception {
		// Stored credentials switch the service to fotografo, whose seeded notifications must
		// include one opening NotificationActivity and one opening WallActivity.
		Preferences.storeLoginAndPassword(p, "fotografo", "secreto");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.sendBroadcast(new Intent("com.gartanor.UPDATE"));
		Host.until(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName().endsWith("NotificationActivity")));
		assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName().endsWith("WallActivity")));
	}

	@Test
	public void sharingOpensTheChooserWithTheShareText() throws Exception {
		WallActivity wall = wall();
		// Drains the activity the wall started on its own, so the next started activity is the
		// chooser from the top bar click.
		shadowOf((android.app.Activity) wall).getNextStartedActivity();
		wall.findViewById(R.id.black_top_bar).performClick();
		Intent chooser = shadowOf((android.app.Activity) wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sal de fiesta conmigo con Gartanor", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logOutCancelsNotificationsEndsThePartyAndStopsTheService() throws Exception {
		Host.at(nick, "40.4169", "-3.7037");
		Host.post("nick", nick, "password", "secreto", "accion", "checkin_android", "qr", "QRLUNA");
		WallActivity wall = wall();
		// The wall starts gartanorService, and the check-in made beforehand yields one
		// notification.
		assertEquals(gartanorService.class.getName(), shadowOf((android.app.Activity) wall).getNextStartedService().getComponent().getClassName());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.until(() -> shadowOf(nm).size() == 1);

		// SHUTDOWN clears notifications, finishes the wall, stops the service, and resets the
		// user's venue to 0 on the server.
		wall.sendBroadcast(new Intent("com.gartanor.SHUTDOWN"));
		idle();
		assertEquals(0, shadowOf(nm).size());
		assertTrue(wall.isFinishing());
		assertEquals(gartanorService.class.getName(), shadowOf((android.app.Activity) wall).getNextStoppedService().getComponent().getClassName());
		Host.until(() -> new JSONObject(Host.post("nick", nick, "password", "secreto", "accion", "nivel")).getString("venue").equals("0"));
	}

	@Test
	public void withTheNetworkLocationOffItOpensTheLocationSettings() throws Exception {
		Host.networkLocation(false);
		WallActivity wall = wall();
		Host.toast(wall.getString(R.string.msg_error_network_off));
		Intent settings = shadowOf((android.app.Activity) wall).getNextStartedActivity();
		// Other activities may be started first, so the started intents are drained until the
		// location settings one appears; null means it never was.
		while (settings != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()))
			settings = shadowOf((android.app.Activity) wall).getNextStartedActivity();
		assertTrue(settings != null);
	}
}
