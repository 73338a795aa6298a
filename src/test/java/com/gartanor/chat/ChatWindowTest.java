package com.gartanor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.http.HttpConnection;
import com.pritetix.R;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Static, so every test's nicks are new to the one server this JVM keeps.
	 */
	private static int n;
	private String nick, id, her, herId;

	/** A flirt between me and her, as her invitation and my acceptance make it. */
	@Before
	public void flirt() throws Exception {
		n++;
		nick = "charla" + n;
		her = "ella" + n;
		id = Host.logIn(nick);
		herId = Host.newUser(her);
		Host.post("nick", her, "password", "secreto", "accion", "peticionligar", "id_ligue", id);
		String qr = new JSONArray(Host.post("nick", nick, "password", "secreto", "accion", "verpeticionesligar"))
				.getJSONObject(0).getString("qr");
		Host.post("nick", nick, "password", "secreto", "accion", "qr", "qr", qr);
	}

	private ChatWindow chat(String partnerId) {
		return Robolectric.buildActivity(ChatWindow.class,
				new Intent().putExtra("id_ligue", partnerId).putExtra("nick", her)).setup().get();
	}

	private void send(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.txtMessage)).setText(text);
		dialog.findViewById(R.id.buttonMessage).performClick();
	}

	@Test
	public void aMessageIsSentShownAndNotifiedToThePartner() throws Exception {
		final ChatWindow chat = chat(herId);
		// The credits must read 10 before anything is sent, and the list then holds a single row.
		Host.until(() -> ((TextView) chat.findViewById(R.id.remainingcredits)).getText().toString().equals("10"));
		final ListView list = (ListView) chat.findViewById(R.id.myList);
		assertEquals(1, list.getAdapter().getCount());

		chat.findViewById(R.id.write_sms).performClick();
		Dialog write = ShadowDialog.getLatestDialog();
		((EditText) write.findViewById(R.id.txtMessage)).setText("Hola");
		// After the four characters of the text, 396 remain.
		assertEquals(app.getString(R.string.msg_remaining_characters) + " 396",
				((TextView) write.findViewById(R.id.remainingtext)).getText().toString());
		send(write, "Hola");
		// The sent message becomes the second row, and the credits drop from 10 to 9.
		Host.until(() -> ((ListView) chat.findViewById(R.id.myList)).getAdapter().getCount() == 2);
		View mine = ((ListView) chat.findViewById(R.id.myList)).getAdapter().getView(1, null, list);
		assertEquals("Hola", ((TextView) mine.findViewById(R.id.text)).getText().toString());
		assertEquals("9", ((TextView) chat.findViewById(R.id.remainingcredits)).getText().toString());
		// Her notifications must then include one with code 02.
		assertTrue(Host.post("nick", her, "password", "secreto", "accion", "notificaciones").contains("\"codigo\":\"02\""));
	}

	@Test
	public void aChatWhoseLoadingDialogIsDismissedStillShowsAndSends() throws Exception {
		// a busy network keeps the chat waiting in the app's queue while the user dismisses its dialog
		ServerSocket silent = new ServerSocket(0);
		for (int i = 0; i < 5; i++)
			new HttpConnection().get("http://127.0.0.1:" + silent.getLocalPort() + "/");
		final ChatWindow chat = chat(herId);
		// The loading dialog is cancelled while the chat's request is still waiting. Closing the
		// socket then frees the queue, and the chat must still fill its list.
		ShadowDialog.getLatestDialog().cancel();
		silent.close();
		Host.until(() -> ((ListView) chat.findViewById(R.id.myList)).getAdapter() != null);
		chat.findViewById(R.id.write_sms).performClick();
		send(ShadowDialog.getLatestDialog(), "Hola");
		Host.until(() -> ((ListView) chat.findViewById(R.id.myList)).getAdapter().getCount() == 2);
	}

	@Test
	public void theMenuWritesAndEndsTheFlirt() throws Exception {
		final ChatWindow chat = chat(herId);
		Host.until(() -> ((TextView) chat.findViewById(R.id.remainingcredits)).getText().length() > 0);
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		// The first item opens the write dialog; the second opens the end-flirt dialog.
		assertEquals(2, menu.size());

		chat.onMenuItemSelected(0, menu.getItem(0));
		send(ShadowDialog.getLatestDialog(), "Desde el menu");
		Host.until(() -> Host.post("nick", her, "password", "secreto", "accion", "chat", "id_ligue", id, "locale", "es")
				.contains("Desde el menu"));

		chat.onMenuItemSelected(0, menu.getItem(1));
		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_remove_flirt_1) + " " + her + " " + app.getString(R.string.msg_remove_flirt_2),
				((TextView) end.findViewById(R.id.TextView01)).getText().toString());
		end.findViewById(R.id.Button01).performClick();
		// After confirming, my list of flirts is polled until the server reports a total of 0.
		Host.until(() -> Host.post("nick", nick, "password", "secreto", "accion", "lista_ligues").equals("[{\"total\":\"0\"}]"));
	}

	@Test
	public void withoutCreditsTheWriteButtonHidesAndASendIsRefused() throws Exception {
		// Ten messages posted straight to the server use up the credits before the screen opens,
		// so it shows 0 and hides the write button.
		for (int i = 0; i < 10; i++)
			Host.post("nick", nick, "password", "secreto", "accion", "new_chat", "id_ligue", herId, "chat", "mensaje " + i);
		final ChatWindow chat = chat(herId);
		Host.until(() -> ((TextView) chat.findViewById(R.id.remainingcredits)).getText().toString().equals("0"));
		assertEquals(View.GONE, chat.findViewById(R.id.write_sms).getVisibility());
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onMenuItemSelected(0, menu.getItem(0));
		// The menu still opens the write dialog, but the send must be refused with its toast.
		send(ShadowDialog.getLatestDialog(), "uno mas");
		Host.toast(app.getString(R.string.msg_error_flirt_message_3));
	}

	@Test
	public void aChatWithNoFlirtClosesWithItsError() throws Exception {
		// My own id as partner has no flirt, so the screen toasts its error and finishes.
		ChatWindow chat = chat(id);
		Host.toast(app.getString(R.string.msg_error_chat));
		assertTrue(chat.isFinishing());
	}
}
