/*
 * Robolectric tests of the wall's people tab, each run against the server reached through Host. A
 * @Before step logs in a fresh user with one fresh friend, seeds the cached friends list and turns
 * network location on. tab() then builds a WallActivity and switches to tab 1 to reach the
 * PeopleTab, which has two pages: events, the default, and the friends grid, reached by clicking
 * t2. The tests drive the server with Host.post, wait on results with Host.until and check toasts
 * with Host.toast. The @After step clears the sharing account properties that the last test sets,
 * so no later test inherits them.
 */
package com.gartanor.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.adapters.EventsAdapter;
import com.gartanor.facebook.FacebookPostActivity;
import com.gartanor.friends.FriendWallActivity;
import com.gartanor.preferences.Preferences;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pritetix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleTabTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Static, because JUnit builds a new instance for every test; the counter gives each test
	 * unused nicks such as gente3 and colega3, so server state left by earlier tests never
	 * collides.
	 */
	private static int n;
	private String nick, id, friend, friendId;

	@Before
	public void logInWithAFriend() throws Exception {
		n++;
		nick = "gente" + n;
		friend = "colega" + n;
		id = Host.logIn(nick);
		friendId = Host.newUser(friend);
		Host.befriend(nick, friend, friendId, id);
		// The cache holds the server's own answer to the friends query, so the tab opens with the
		// friend already known rather than asking for contacts.
		Preferences.setCacheFriendsVersion(p, Host.post("nick", nick, "password", "secreto", "accion", "amigos"));
		Preferences.setNumberFriends(p, "1");
		Host.networkLocation(true);
	}

	/** The people tab as the wall shows it. */
	private PeopleTab tab() {
		// setup() takes the activity through create, start and resume, so the tab host and its
		// child activities exist before the tab is switched.
		WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		wall.getTabHost().setCurrentTab(1);
		return (PeopleTab) wall.getCurrentActivity();
	}

	@After
	public void signOut() {
		System.clearProperty("facebook.account");
		System.clearProperty("twitter.account");
	}

	/**
	 * Always renders adapter position 0 with no view to reuse and reads the TextView with the
	 * given id; callers use it only where the first row is the one under test.
	 */
	private String row(PeopleTab tab, int id) {
		return ((TextView) tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(id)).getText().toString();
	}

	@Test
	public void theTimelineShowsFriendsEventsAndAPullRefreshesIt() throws Exception {
		Host.at(friend, "40.4169", "-3.7037");
		Host.post("nick", friend, "password", "secreto", "accion", "checkin_android", "qr", "QRLUNA");
		final PeopleTab tab = tab();
		// The wait needs both conditions, because the adapter may still be a placeholder type
		// before the events arrive.
		Host.until(() -> tab.getListAdapter() instanceof EventsAdapter && tab.getListAdapter().getCount() == 1);
		assertEquals(friend, row(tab, R.id.name_user));
		// A friend's event has no share icon, the events page no add-friends button, the tab no title bar
		assertEquals(View.GONE, tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(R.id.imFacebook).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.button_add_friends).getVisibility());
		assertTrue(tab.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

		Host.at(nick, "40.4200", "-3.7000");
		Host.post("nick", nick, "password", "secreto", "accion", "checkin_android", "qr", "QRSOL");
		// The count reaches 2 only after the pull fetches again, adding the user's own new
		// check-in to the friend's earlier one.
		Host.pull(tab.findViewById(R.id.pull_refresh_list));
		Host.until(() -> tab.getListAdapter().getCount() == 2);
	}

	@Test
	public void noEventsShowTheirPlaceholder() throws Exception {
		final PeopleTab tab = tab();
		// A non-empty events cache shows that the fetch has finished; with no check-ins, the first
		// row is the no-events placeholder.
		Host.until(() -> !p.getString("cache_events", "").isEmpty());
		assertEquals(app.getString(R.string.msg_no_event), row(tab, R.id.lblName));
	}

	@Test
	public void theGridShowsFriendsButMeWithTheirPlaceAndTheirCardPokes() throws Exception {
		PeopleTab tab = tab();
		// Clicking t2 switches to the grid page, where the add-friends button is visible, unlike
		// on the events page.
		tab.findViewById(R.id.t2).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.button_add_friends).getVisibility());
		final GridView grid = ((PullToRefreshGridView) tab.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The grid holds the single friend and not the logged-in user, even though the friends
		// cache lists both.
		assertEquals(1, grid.getAdapter().getCount());
		Host.at(friend, "40.4500", "-3.6900");
		Host.post("nick", friend, "password", "secreto", "accion", "checkin_android", "qr", "QRESTRELLA");
		Host.pull(tab.findViewById(R.id.pull_refresh_grid));
		// The position text reads 1 only after the friend's check-in has been fetched again by the
		// pull.
		Host.until(() -> ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.position)).getText()
				.toString().equals("1"));
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.grid_avatar).performClick();
		// Tapping the avatar opens the friend's card as a dialog, which is found by its friendname
		// view.
		Host.until(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.friendname)).getText().toString().equals(friend));
		ShadowDialog.getLatestDialog().findViewById(R.id.send_touch).performClick();
		// The poke is confirmed on the server side by polling the friend's notifications for that
		// code.
		Host.until(() -> Host.post("nick", friend, "password", "secreto", "accion", "notificaciones").contains("\"codigo\":\"03\""));
	}

	@Test
	public void aFriendsWallOpensFromItsId() throws Exception {
		// The activity is built straight from an intent carrying only the friend's id, and it
		// shows the card dialog; the friend has checked in nowhere in this test, so the venue
		// count is 0.
		Robolectric.buildActivity(FriendWallActivity.class, new Intent().putExtra("id", friendId)).setup();
		Host.until(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.friendname)).getText().toString().equals(friend));
		assertEquals("0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_venues_visited)).getText().toString());
	}

	/** Long-presses the first friend of the grid and chooses the item of the menu that opens. */
	private void longPress(GridView grid, String title) throws Exception {
		// Waits for the grid to lay out its single friend before long-pressing that child. Every
		// menu item whose title matches is clicked; if none matches, nothing happens and the
		// caller's toast check fails.
		Host.until(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(title))
				menu.performItemClick(null, i, 0);
	}

	@Test
	public void aLongPressedFriendIsPokedOrDeleted() throws Exception {
		PeopleTab tab = tab();
		tab.findViewById(R.id.t2).performClick();
		GridView grid = ((PullToRefreshGridView) tab.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The poke item is chosen by its literal menu title, so the test depends on that wording.
		longPress(grid, "Darle un toque!");
		Host.toast(friend + " " + app.getString(R.string.msg_friend_poked));

		// Deleting opens a confirmation dialog, which the next line accepts.
		longPress(grid, "Borrar amigo");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.toast(friend + " " + app.getString(R.string.msg_friend_deleted));
		// The server's friends list no longer names the friend, so the deletion reached the server
		// and not only the screen.
		assertFalse(Host.post("nick", nick, "password", "secreto", "accion", "amigos").contains(friend));
	}

	@Test
	public void withOneFriendOrNoneTheGridAsksToAddContacts() throws Exception {
		// The only friend is deleted on the server and the cache is refreshed before the tab is
		// built, so the tab starts with no friends.
		Host.post("nick", nick, "password", "secreto", "accion", "deletefriends", "delete_friends_ids", friendId);
		Preferences.setCacheFriendsVersion(p, Host.post("nick", nick, "password", "secreto", "accion", "amigos"));
		final PeopleTab tab = tab();
		GridView grid = ((PullToRefreshGridView) tab.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		assertEquals(app.getString(R.string.msg_no_friends),
				((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.lblName)).getText().toString());
		// With no friends, opening the tab also shows the dialog offering to connect contacts.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.connect_by_agenda) != null);
		// the events page keeps its own list
		Host.until(() -> !p.getString("cache_events", "").isEmpty());
		assertEquals(app.getString(R.string.msg_no_event), row(tab, R.id.lblName));

		// a pull asks once more, once
		tab.findViewById(R.id.t2).performClick();
		// Counts the asks shown so far, so the check below proves that a pull adds exactly one
		// more, not zero or two.
		final int asked = asksToAddContacts();
		Host.pull(tab.findViewById(R.id.pull_refresh_grid));
		Host.until(() -> asksToAddContacts() > asked);
		assertEquals(asked + 1, asksToAddContacts());
	}

	/**
	 * Counts every dialog shown since the test began that contains the connect_by_agenda view;
	 * dialogs closed since then still count.
	 */
	private static int asksToAddContacts() {
		int asks = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.connect_by_agenda) != null)
				asks++;
		return asks;
	}

	@Test
	public void myOwnEventIsSharedOnFacebookAndTwitter() throws Exception {
		Host.at(nick, "40.4169", "-3.7037");
		Host.post("nick", nick, "password", "secreto", "accion", "checkin_android", "qr", "QRLUNA");
		final PeopleTab tab = tab();
		Host.until(() -> tab.getListAdapter() instanceof EventsAdapter);
		View event = tab.getListAdapter().getView(0, null, tab.getListView());
		// The event is the user's own, so the share icon is visible, the opposite of the friend's
		// event.
		assertEquals(View.VISIBLE, event.findViewById(R.id.imFacebook).getVisibility());

		event.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sharebutton1).performClick();
		// sharebutton1 starts FacebookPostActivity; the intent it started is reused to build that
		// activity.
		Intent post = shadowOf(tab).getNextStartedActivity();
		assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
		// The account property is set before the post activity is built, and building it ends in
		// the posted toast; the @After step clears it.
		System.setProperty("facebook.account", "1006");
		Robolectric.buildActivity(FacebookPostActivity.class, post).setup();
		Host.toast(app.getString(R.string.msg_fb_entry_posted));

		System.setProperty("twitter.account", "fiestero");
		event.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sharebutton2).performClick();
		// With the account property set, the first press of sharebutton2 only reports the
		// connection; a second press on a reopened dialog is needed to post.
		Host.toast("Conectado a Twitter como fiestero");
		event.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sharebutton2).performClick();
		Host.toast(app.getString(R.string.msg_post_ok_twitter));
	}
}
