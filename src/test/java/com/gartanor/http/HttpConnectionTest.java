/*
 * Checks HttpConnection against the stub server without any screen. request turns alternating
 * names and values into pairs and sends them with a handler on the main looper. It then waits for
 * a reply other than the start message, which must be a success carrying the reply body as a
 * string.
 */
package com.gartanor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartanor.Host;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	/**
	 * Shared by every request of a test. Each request waits for the list to grow, then reads the
	 * newest entry.
	 */
	private final List<Message> replies = new ArrayList<Message>();

	@Before
	public void startServer() {
		Host.server();
	}

	private String request(String... fields) throws Exception {
		final int before = replies.size();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2)
			list.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		new HttpConnection(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				if (m.what != HttpConnection.DID_START)
					replies.add(Message.obtain(m));
			}
		}).request(list);
		Host.until(() -> replies.size() > before);
		Message reply = replies.get(replies.size() - 1);
		// The reply body serves as the assertion message, so a failure shows what came back.
		assertEquals(String.valueOf(reply.obj), HttpConnection.DID_SUCCEED, reply.what);
		return (String) reply.obj;
	}

	@Test
	public void signedUpUserLogsInWithHashedPasswordOnly() throws Exception {
		JSONObject created = new JSONObject(request("username", "carla", "password", "secreto",
				"accion", "nuevouser", "email", "carla@example.com", "fechanacimiento", "1990-04-01", "telefono", "600111222"));
		assertEquals("1", created.getString("ok"));

		// The nick is sent with spaces around it and must still log in to the same id.
		JSONObject login = new JSONObject(request("nick", " carla ", "password", "secreto", "accion", "login"));
		assertEquals("1", login.getString("login"));
		assertEquals(created.getString("id"), login.getString("id"));

		assertEquals("{\"login\":\"0\"}", request("nick", "carla", "password", "otra", "accion", "login"));
	}

	@Test
	public void signUpRefusalsCarryTheirCodes() throws Exception {
		// A first user is created so that its nick and e-mail are already taken for the cases
		// coded 0 and 8.
		request("username", "dario", "password", "secreto", "accion", "nuevouser", "email", "dario@example.com",
				"fechanacimiento", "1991-01-01", "telefono", "");
		// Each row gives nick, password, e-mail, birth date and the expected ok code.
		String[][] cases = { { "dario", "secreto", "x@example.com", "1990-01-01", "0" },
				{ "yo", "secreto", "y@example.com", "1990-01-01", "2" },
				{ "elena", "secreto", "sin-arroba", "1990-01-01", "3" },
				{ "elena", "secreto", "e@example.com", "01/01/1990", "4" },
				{ "elena", "secreto", "e@example.com", "2015-01-01", "5" },
				{ "elena", "", "e@example.com", "1990-01-01", "7" },
				{ "elena", "secreto", "dario@example.com", "1990-01-01", "8" } };
		for (String[] c : cases) {
			JSONObject reply = new JSONObject(request("username", c[0], "password", c[1], "accion", "nuevouser",
					"email", c[2], "fechanacimiento", c[3], "telefono", ""));
			assertEquals(c[0] + " " + c[2] + " " + c[3], c[4], reply.getString("ok"));
		}
		// The same nick with all fields valid is accepted afterwards, which shows none of the
		// refused cases created it.
		assertTrue(new JSONObject(request("username", "elena", "password", "secreto", "accion", "nuevouser",
				"email", "e@example.com", "fechanacimiento", "1990-01-01", "telefono", "")).getString("ok").equals("1"));
	}
}
