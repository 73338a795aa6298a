/*
 * Tests the wall's love tab and the lover invitations against the server. It covers people near
 * once both users' locations are known, the first-time wizard and its reopening, the traffic
 * light, the missing network location, and the animal and sentence. It also covers accepting and
 * rejecting invitations, and the flirts page with its time left and ending. Each test logs in a
 * fresh user, creates a second one and drives the screens. It checks the outcome on the server
 * through post(), by toasts, or in the tab's rows once Host.until sees them.
 */
package com.gartanor.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.adapters.ChatLoveAdapter;
import com.gartanor.adapters.LoveAdapter;
import com.gartanor.friends.InvitationsFromLovers;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.pritetix.R;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoveTabTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Static so each test gets its own pair of accounts, ligon1 and chica1, then ligon2 and
	 * chica2, and its own latitude in bothNear.
	 */
	private static int n;
	private String nick, id, her, herId;

	@Before
	public void logIn() throws Exception {
		n++;
		nick = "ligon" + n;
		her = "chica" + n;
		id = Host.logIn(nick);
		herId = Host.newUser(her);
		Preferences.setNumberFriends(p, "1");
		Host.networkLocation(true);
	}

	/**
	 * Prefixes the fields with the nick and the shared password "secreto" and posts them through
	 * Host.post; the four extra slots hold those two pairs.
	 */
	private String post(String who, String... fields) throws Exception {
		String[] all = new String[fields.length + 4];
		all[0] = "nick";
		all[1] = who;
		all[2] = "password";
		all[3] = "secreto";
		System.arraycopy(fields, 0, all, 4, fields.length);
		return Host.post(all);
	}

	/** Both look for each other, near each other; I am where my phone last was. */
	private void bothNear() throws Exception {
		// He is sexo 0 looking for 1 and she is 1 looking for 0, so each matches what the other
		// wants, and she has a flirt sentence.
		post(nick, "accion", "sexo_quebusco", "sexo", "0", "sexodeseado", "1");
		post(her, "accion", "sexo_quebusco", "sexo", "1", "sexodeseado", "0");
		post(her, "accion", "mensaje_ligar", "mensaje_ligar", "Hola guapo");
		// Latitudes start at 10 + n degrees, so each test's users sit apart from other tests'. For
		// n = 1 she is at 11.4170 and this user at 11.4168, which is 0.0002 degrees, about 22 m.
		Host.at(her, (10 + n) + ".4170", "-3.7040");
		Preferences.setLastLocation(p, 10 + n + 0.4168, -3.7038, 20);
	}

	/**
	 * Kept so the last test can read which tab the wall ends on.
	 */
	private WallActivity wall;

	private LoveTab tab() {
		wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		// Tab 3 holds the LoveTab under test.
		wall.getTabHost().setCurrentTab(3);
		return (LoveTab) wall.getCurrentActivity();
	}

	private String firstRow(LoveTab tab, int id) {
		return ((TextView) tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(id)).getText().toString();
	}

	@Test
	public void peopleNearShowOnceTheServerKnowsWhereIAmAndICanInviteThem() throws Exception {
		bothNear();
		final LoveTab tab = tab();
		Host.until(() -> tab.getListAdapter() instanceof LoveAdapter);
		// The server must list her in this user's ligar answer before the pull refresh, so the
		// refreshed list can show exactly her, at the msg_distance_2 distance.
		Host.until(() -> post(nick, "accion", "ligar").contains(her));
		Host.pull(tab.findViewById(R.id.pull_refresh_people_near));
		Host.until(() -> tab.getListAdapter() instanceof LoveAdapter && tab.getListAdapter().getCount() == 1);
		assertEquals(her, firstRow(tab, R.id.lblName));
		assertEquals(app.getString(R.string.msg_distance_2), firstRow(tab, R.id.lblZona));

		// Tapping her row's info and confirming sends an invitation; she then has a notification
		// with codigo "07".
		tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(R.id.layoutinfo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.toast(app.getString(R.string.msg_invitation_love_sent));
		assertTrue(post(her, "accion", "notificaciones").contains("\"codigo\":\"07\""));
	}

	@Test
	public void theWizardClosedWithBackOpensAgainOnTheNextRefresh() throws Exception {
		LoveTab tab = tab();
		// The wizard appears on its own once the tab has loaded. Cancelling it, as Back does, must
		// not stop it from coming back as a new dialog after a pull refresh.
		Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tab1) != null);
		final Dialog first = ShadowDialog.getLatestDialog();
		first.cancel();
		Host.pull(tab.findViewById(R.id.pull_refresh_people_near));
		Host.until(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().findViewById(R.id.tab1) != null);
	}

	@Test
	public void theFirstTimeWizardSendsWhatTheUserChose() throws Exception {
		LoveTab tab = tab();
		Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tab1) != null);
		Dialog wizard = ShadowDialog.getLatestDialog();
		wizard.findViewById(R.id.buttonOk1).performClick();
		// Moving past page 2 with no sex chosen is refused with the gender message. With chksex2
		// and the sentence chosen, the green click must reach the server, where her view of this
		// user shows the sentence and sexo "1".
		wizard.findViewById(R.id.buttonOk2).performClick();
		Host.toast(app.getString(R.string.msg_error_select_gendre));
		((RadioButton) wizard.findViewById(R.id.chksex2)).setChecked(true);
		wizard.findViewById(R.id.buttonOk2).performClick();
		wizard.findViewById(R.id.buttonOk3).performClick();
		((EditText) wizard.findViewById(R.id.txtMessageLove)).setText("Me encanta bailar");
		wizard.findViewById(R.id.buttonOk4).performClick();
		// A busy network: five requests hang on a server that never answers, so what the wizard
		// sends waits in the app's queue until they fail.
		ServerSocket silent = new ServerSocket(0);
		// Port 0 gives a free local port. The socket is closed only after the green click, so
		// those five requests are still hanging when the wizard's sends join the queue.
		for (int i = 0; i < 5; i++)
			new HttpConnection().get("http://127.0.0.1:" + silent.getLocalPort() + "/");
		wizard.findViewById(R.id.green).performClick();
		silent.close();
		// Both conditions must hold: ligar answers "[]" for this user, and her card of him carries
		// the new sentence.
		Host.until(() -> post(nick, "accion", "ligar").equals("[]")
				&& post(her, "accion", "ver_fichas", "id_amigo", id).contains("\"estado\":\"Me encanta bailar\""));
		JSONObject card = new org.json.JSONArray(post(her, "accion", "ver_fichas", "id_amigo", id)).getJSONObject(0);
		assertEquals("1", card.getString("sexo"));
	}

	@Test
	public void theTrafficLightAndItsStatuses() throws Exception {
		// Only this user is placed at the location, so the venue shows msg_no_people_in_venue.
		// Choosing red then shows the semaphore message, and ligar answers only a status object.
		post(nick, "accion", "sexo_quebusco", "sexo", "0", "sexodeseado", "1");
		Host.at(nick, (10 + n) + ".4168", "-3.7038");
		final LoveTab tab = tab();
		Host.until(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() > 0
				&& firstRow(tab, R.id.lblName).equals(app.getString(R.string.msg_no_people_in_venue)));

		tab.findViewById(R.id.semaforo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.red).performClick();
		Host.until(() -> tab.findViewById(R.id.semaphoremsg).getVisibility() == View.VISIBLE);
		assertEquals("[{\"ok\":\"1\"}]", post(nick, "accion", "ligar"));
	}

	@Test
	public void withTheNetworkLocationOffTheTabSaysSo() throws Exception {
		// With network location off, building the tab is enough to show msg_error_network_off in
		// the semaphore message.
		Host.networkLocation(false);
		LoveTab tab = tab();
		assertEquals(app.getString(R.string.msg_error_network_off), ((TextView) tab.findViewById(R.id.semaphoremsg)).getText().toString());
	}

	@Test
	public void aNewAnimalAndSentenceAreSentAndAnEmptySentenceRefused() throws Exception {
		LoveTab tab = tab();
		tab.findViewById(R.id.animal).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtFlirtSentence)).setText("");
		dialog.findViewById(R.id.buttonGuardar).performClick();
		Host.toast(app.getString(R.string.msg_sentence_lenght));
		((EditText) dialog.findViewById(R.id.txtFlirtSentence)).setText("Invito a la primera");
		dialog.findViewById(R.id.buttonGuardar).performClick();
		Host.toast("Tu nueva frase: Invito a la primera");
		assertEquals("1", new JSONObject(post(nick, "accion", "login")).getString("perfil"));
	}

	@Test
	public void invitationsAreAcceptedIntoAFlirtOrRejected() throws Exception {
		// With no invitations yet, the screen says so in a toast.
		Robolectric.buildActivity(InvitationsFromLovers.class).setup();
		Host.toast(app.getString(R.string.msg_no_invitations));

		// Two invitations arrive, one from her and one from a third user. add_flirts opens the
		// invitations screen from the intent the tab started, and that screen must list both.
		post(her, "accion", "peticionligar", "id_ligue", id);
		String otherId = Host.newUser("otra" + n);
		post("otra" + n, "accion", "peticionligar", "id_ligue", id);
		LoveTab tab = tab();
		tab.findViewById(R.id.add_flirts).performClick();
		final InvitationsFromLovers invitations = Robolectric.buildActivity(InvitationsFromLovers.class, Host.started(tab)).setup().get();
		Host.until(() -> invitations.getListAdapter() != null && invitations.getListAdapter().getCount() == 2);
		// Accepting the first shows msg_error_qr_1 and makes this user appear in her flirt list.
		invitations.getListAdapter().getView(0, null, invitations.getListView()).findViewById(R.id.acceptInvitation).performClick();
		Host.toast(app.getString(R.string.msg_error_qr_1));
		assertTrue(post(her, "accion", "lista_ligues").contains("\"nick\":\"" + nick + "\""));

		// Rejecting the second, once confirmed, leaves no pending invitations and no flirt with
		// the third user.
		invitations.getListAdapter().getView(1, null, invitations.getListView()).findViewById(R.id.rejectInvitation).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> post(nick, "accion", "verpeticionesligar").equals("0"));
		assertTrue(!post(nick, "accion", "lista_ligues").contains(otherId));
	}

	@Test
	public void swipedToMyFlirtsTheyShowTheirTimeLeftAndEndFromTheirRow() throws Exception {
		final LoveTab tab = tab();
		View pager = tab.findViewById(R.id.horizontal_pager);
		long t = SystemClock.uptimeMillis();
		// A drag from x 250 through 150 to 20 within 100 ms moves the pager to the flirts page,
		// which shows msg_no_flirts while there are none.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 10, 0));
		Host.until(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() > 0
				&& firstRow(tab, R.id.lblName).equals(app.getString(R.string.msg_no_flirts)));
		// The pager moves only its pages: the one list stays on screen on both.
		for (ViewParent parent = tab.getListView().getParent(); parent != null; parent = parent.getParent())
			assertTrue(parent != pager);

		// She invites, this user redeems the invitation's QR code on the server, and a LOVE
		// broadcast reloads the tab into a chat list whose row shows 23 hours left.
		post(her, "accion", "peticionligar", "id_ligue", id);
		String qr = new org.json.JSONArray(post(nick, "accion", "verpeticionesligar")).getJSONObject(0).getString("qr");
		post(nick, "accion", "qr", "qr", qr);
		tab.sendBroadcast(new Intent("com.gartanor.LOVE"));
		Host.until(() -> tab.getListAdapter() instanceof ChatLoveAdapter);
		assertEquals("Tiempo restante: 23h.", firstRow(tab, R.id.lblTiempo));

		// Ending the flirt from its row and confirming with Button01 empties the list again. Once
		// the main looper has run the SETTAB broadcast that follows, the wall must still be on tab
		// 3.
		tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		Host.until(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() > 0
				&& firstRow(tab, R.id.lblName).equals(app.getString(R.string.msg_no_flirts)));
		Host.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.gartanor.SETTAB".equals(i.getAction())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, wall.getTabHost().getCurrentTab());
	}
}
