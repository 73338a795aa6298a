/*
 * Covers the ways a new user finds friends. Each test logs in a fresh user, opens the wall and its
 * add-contacts dialog, and follows the screen that the chosen button starts. Contacts.hold plays
 * the phone's address book, and the facebook.account property sets the Facebook id. Results are
 * checked in the list rows, in the toasts and in the server's replies to the other users.
 */
package com.gartanor.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.gartanor.Contacts;
import com.gartanor.Host;
import com.gartanor.facebook.FacebookGetFriendsActivity;
import com.gartanor.preferences.Preferences;
import com.gartanor.wall.WallActivity;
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
public class FindFriendsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Static and pre-incremented, so the first test's nick ends in 1 and every derived nick is new
	 * to the shared server.
	 */
	private static int n;
	private String nick, id;

	@Before
	public void logIn() throws Exception {
		nick = "busca" + (++n);
		id = Host.logIn(nick);
	}

	@After
	public void signOut() {
		System.clearProperty("facebook.account");
	}

	/** The add-contacts dialog of a first wall, and the screen its choice opens. */
	private Intent choose(int choice) throws Exception {
		WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		// Cleared so that Host.started returns the screen the dialog choice opens, not one the
		// wall started while being set up.
		shadowOf((android.app.Activity) wall).clearNextStartedActivities();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return Host.started(wall);
	}

	private View firstRow(final ListActivity list) throws Exception {
		// The adapter is only set once the server replies, so the wait covers both a null adapter
		// and an empty one.
		Host.until(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
		return list.getListAdapter().getView(0, null, list.getListView());
	}

	@Test
	public void contactsOnTheServerAreInvitedAndTheInvitationArrives() throws Exception {
		Host.newUser("agendado" + n);
		// The address book holds the new user's e-mail. The first row must show that user's nick,
		// and inviting must leave them a notification with code 01.
		Contacts.hold("999", "agendado" + n + "@example.com");
		Intent invite = choose(R.id.connect_by_agenda);
		assertEquals(InviteFriends.class.getName(), invite.getComponent().getClassName());
		View row = firstRow(Robolectric.buildActivity(InviteFriends.class, invite).setup().get());
		assertEquals("agendado" + n, ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		row.findViewById(R.id.invitecontact).performClick();
		Host.toast("¡ agendado" + n + " " + app.getString(R.string.msg_friend_invited));
		assertTrue(Host.post("nick", "agendado" + n, "password", "secreto", "accion", "notificaciones").contains("\"codigo\":\"01\""));
	}

	@Test
	public void noContactOnTheServerSaysSo() throws Exception {
		// With an e-mail no user has, the invite screen shows the no-new-friends toast.
		Contacts.hold("999", "nadie@example.com");
		Robolectric.buildActivity(InviteFriends.class, choose(R.id.connect_by_agenda)).setup();
		Host.toast(app.getString(R.string.msg_no_new_friends_on_server));
	}

	@Test
	public void facebookFriendsOnTheServerAreOfferedAndNoneIsRefused() throws Exception {
		System.setProperty("facebook.account", "1004");
		Intent start = choose(R.id.connect_by_fb);
		assertEquals(FacebookGetFriendsActivity.class.getName(), start.getComponent().getClassName());
		FacebookGetFriendsActivity facebook = Robolectric.buildActivity(FacebookGetFriendsActivity.class, start).setup().get();
		Intent invite = Host.started(facebook);
		Robolectric.buildActivity(InviteFriends.class, invite).setup();
		// With this account, the invite screen first shows the no-Facebook error.
		Host.toast(app.getString(R.string.msg_error_no_fb));

		// Once a user is linked to id 1005 and the request type is set to facebook, a second
		// invite screen built from the same intent lists that user.
		Host.newUser("luisfb" + n);
		Host.post("nick", "luisfb" + n, "password", "secreto", "accion", "set_fb_id", "fb_id", "1005");
		Preferences.setFriendRequestType(p, "facebook");
		View row = firstRow(Robolectric.buildActivity(InviteFriends.class, invite).setup().get());
		assertEquals("luisfb" + n, ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
	}

	@Test
	public void friendRequestsAreAcceptedOrRejected() throws Exception {
		// With no requests yet, the screen says there are none.
		Robolectric.buildActivity(InvitationsFromFriends.class).setup();
		Host.toast(app.getString(R.string.msg_no_invitations));

		String fanId = Host.newUser("fan" + n);
		String otherId = Host.newUser("pesado" + n);
		Host.post("nick", "fan" + n, "password", "secreto", "accion", "addfriends", "idfriends", id);
		Host.post("nick", "pesado" + n, "password", "secreto", "accion", "addfriends", "idfriends", id);
		InvitationsFromFriends requests = Robolectric.buildActivity(InvitationsFromFriends.class).setup().get();
		// The first row is the request sent first. Accepting it puts my id in that user's friend
		// list.
		firstRow(requests).findViewById(R.id.acceptInvitation).performClick();
		Host.toast("fan" + n + " Ahora sois amigos");
		assertTrue(Host.post("nick", "fan" + n, "password", "secreto", "accion", "amigos").contains("\"id\":\"" + id + "\""));

		// The second row is rejected through its confirm dialog. My pending requests must then
		// drop to 0, and that user must not appear among my friends.
		requests.getListAdapter().getView(1, null, requests.getListView()).findViewById(R.id.rejectInvitation).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> Host.post("nick", nick, "password", "secreto", "accion", "verpeticiones").equals("0"));
		assertTrue(!Host.post("nick", nick, "password", "secreto", "accion", "amigos").contains(otherId + "\""));
	}
}
