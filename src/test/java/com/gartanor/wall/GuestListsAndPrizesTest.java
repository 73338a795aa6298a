/*
 * Tests the wall's guest-list and prize tabs against the server as a logged-in user. It covers the
 * help page each tab shows first, the venues of the chosen day, signing up on a list with
 * companions, friends going to a venue, and the prizes of a user who has some. Tabs are built on
 * their own after a wall has run. Results arrive from the server later, so each check waits on its
 * condition through Host.until.
 */
package com.gartanor.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.adapters.GiftsAdapter;
import com.gartanor.adapters.VenueAdapter;
import com.gartanor.preferences.Preferences;
import com.pritetix.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuestListsAndPrizesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Static so each test gets a fresh account, listas1, listas2 and so on, on the same server.
	 */
	private static int n;
	private String nick, id;

	/** A logged-in user whose wall runs, as when an intent opens these screens in the app. */
	@Before
	public void logIn() throws Exception {
		nick = "listas" + (++n);
		id = Host.logIn(nick);
		Preferences.setNumberFriends(p, "1");
		Host.networkLocation(true);
		// The wall is built once and not kept; the tabs below are built as separate activities.
		Robolectric.buildActivity(WallActivity.class).setup();
	}

	private VIPTab lists() throws Exception {
		final VIPTab tab = Robolectric.buildActivity(VIPTab.class).setup().get();
		// Waits until the tab's adapter is a VenueAdapter, the point from which the rows below can
		// be read.
		Host.until(() -> tab.getListAdapter() instanceof VenueAdapter);
		return tab;
	}

	private View row(VIPTab tab) {
		// Builds row 0 anew on every call, with no view to recycle, so each call reflects the
		// adapter's current data.
		return tab.getListAdapter().getView(0, null, tab.getListView());
	}

	@Test
	public void todaysListsShowTheirHelpAndASignUpWithCompanionsIsMarked() throws Exception {
		VIPTab tab = Robolectric.buildActivity(VIPTab.class).setup().get();
		// A first visit shows the url_help_lists page in a dialog before the list is used.
		assertEquals(app.getString(R.string.url_help_lists),
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl());
		tab = lists();
		assertEquals("Sala Luna", ((TextView) row(tab).findViewById(R.id.venue_name)).getText().toString());

		row(tab).performClick();
		Dialog signUp = ShadowDialog.getLatestDialog();
		// One tap on boys and two on girls count three companions, shown on the button as the ask
		// message plus " + 3".
		signUp.findViewById(R.id.boyspanel).performClick();
		signUp.findViewById(R.id.girlspanel).performClick();
		signUp.findViewById(R.id.girlspanel).performClick();
		assertEquals(app.getString(R.string.msg_list_ask) + " + 3", ((Button) signUp.findViewById(R.id.button_enter_list)).getText().toString());
		signUp.findViewById(R.id.button_enter_list).performClick();
		// After the sign-up, the same dialog shows the list's name.
		Host.until(() -> signUp.findViewById(R.id.list_name) != null);
		assertEquals("Lista Luna", ((TextView) signUp.findViewById(R.id.list_name)).getText().toString());

		final VIPTab again = lists();
		// Reloading the lists marks the venue the user signed up for with the checked-in mark.
		assertEquals(View.VISIBLE, row(again).findViewById(R.id.checkedin).getVisibility());
	}

	@Test
	public void theListsShownAreThoseOfTheLastDayTapped() throws Exception {
		final VIPTab tab = Robolectric.buildActivity(VIPTab.class).setup().get();
		tab.findViewById(R.id.t1).performClick();
		// Two days are tapped in a row. The pause gives an answer for t1 time to arrive, and the
		// list must still end up with the two venues of t6.
		tab.findViewById(R.id.t6).performClick();
		Thread.sleep(1000);
		Host.until(() -> tab.getListAdapter() instanceof VenueAdapter && tab.getListAdapter().getCount() == 2);
	}

	@Test
	public void aNickWithABlankSignsUpOnAList() throws Exception {
		// An account whose nick contains a blank is created directly on the server and stored as
		// the session, then signs up on the first list.
		Host.post("username", "listas " + n, "password", "secreto", "accion", "nuevouser", "email", "blanco" + n + "@example.com",
				"fechanacimiento", "1990-01-01", "telefono", "600000000");
		Preferences.storeLoginAndPassword(p, "listas " + n, "secreto");
		row(lists()).performClick();
		final Dialog signUp = ShadowDialog.getLatestDialog();
		signUp.findViewById(R.id.button_enter_list).performClick();
		Host.until(() -> signUp.findViewById(R.id.list_name) != null);
	}

	@Test
	public void theFriendsGoingAreShown() throws Exception {
		String friendId = Host.newUser("va" + n);
		// A friend of this user signs up for venue 101 on the stored favourite date, with this
		// user's friends cache refreshed from the server. A pull refresh must then show "1 amigos
		// van" on the row, and the row's dialog must show the friend's nick.
		Host.befriend(nick, "va" + n, friendId, id);
		Preferences.setCacheFriendsVersion(p, Host.post("nick", nick, "password", "secreto", "accion", "amigos"));
		VIPTab tab = lists();
		Host.post("nick", "va" + n, "password", "secreto", "accion", "apuntarse_lista", "compania_hombres", "0",
				"compania_mujeres", "0", "id_garito_dg", "101", "fecha", Preferences.getFavVenueDate(p));
		Host.pull(tab.findViewById(R.id.pull_refresh_list));
		final VIPTab shown = tab;
		Host.until(() -> ((Button) row(shown).findViewById(R.id.people_count)).getText().toString().equals("1 amigos van"));
		row(shown).findViewById(R.id.people_count).performClick();
		Host.until(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtayuda)).getText().toString().equals("va" + n));
	}

	@Test
	public void prizesShowWithTheirHelpOrSayThereAreNone() throws Exception {
		RewardTab none = Robolectric.buildActivity(RewardTab.class).setup().get();
		assertEquals(app.getString(R.string.url_help_rewards),
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl());
		// A user with no prizes gets a single row holding msg_no_gifts.
		Host.until(() -> none.getListAdapter() != null && none.getListAdapter().getCount() > 0
				&& ((TextView) none.getListAdapter().getView(0, null, none.getListView()).findViewById(R.id.lblName)).getText()
						.toString().equals(app.getString(R.string.msg_no_gifts)));

		// The session is switched to the fotografo account, whose id comes from its server login.
		// A GIFT broadcast makes the tab load its two prizes, and the first row shows its venue,
		// its description with code, and its date.
		String photographerId = new JSONObject(Host.post("nick", "fotografo", "password", "secreto", "accion", "login")).getString("id");
		Preferences.storeLoginAndPassword(p, "fotografo", "secreto");
		Preferences.setOwnUserId(p, photographerId);
		final RewardTab mine = Robolectric.buildActivity(RewardTab.class).setup().get();
		mine.sendBroadcast(new Intent("com.gartanor.GIFT"));
		Host.until(() -> mine.getListAdapter() instanceof GiftsAdapter && mine.getListAdapter().getCount() == 2);
		View prize = mine.getListAdapter().getView(0, null, mine.getListView());
		assertEquals("Sala Luna", ((TextView) prize.findViewById(R.id.lblposicion)).getText().toString());
		assertEquals("Copa gratis - PREMIO-LUNA-1", ((TextView) prize.findViewById(R.id.lblDescription)).getText().toString());
		assertEquals("2026-12-31", ((TextView) prize.findViewById(R.id.lblFecha)).getText().toString());
	}
}
