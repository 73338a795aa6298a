/*
 * Helpers the tests share to drive the app and the stub server. post builds a form, sends it to
 * the server and returns the reply, and newUser, befriend, at and logIn are built on it. until
 * polls a condition while idling the main looper, and started and toast wait through it. The
 * camera, gallery, touch and location helpers act as the device would.
 */
package com.gartanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.gartanor.preferences.Preferences;
import com.gartanor.utils.MD5;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** What the tests share: the stub server of this JVM, its users, and waiting on the main looper. */
public final class Host {
	/**
	 * logIn raises this before calling newUser, so each logged-in user gets a new phone number;
	 * the first gets "6000000" followed by 1. A newUser call on its own reuses the last number.
	 */
	private static int users;

	private Host() {
	}

	public static StubServer server() {
		try {
			// Start failures are rethrown unchecked, so @Before methods can call this without
			// declaring exceptions.
			return StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper until the condition holds, as replies arrive on background threads. */
	public static void until(Callable<Boolean> condition) throws Exception {
		// The ten-second deadline is only checked between polls, so a condition that blocks is
		// never cut short. On timeout, the latest toast goes into the error to show what the app
		// last reported.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			// This runs whatever background threads have posted to the main thread, then sleeps
			// briefly rather than spinning.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits for the activity to start another one, and returns its intent. */
	public static Intent started(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// The polled intent is kept in the array because getNextStartedActivity takes it off the
		// shadow's queue.
		until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for a toast with this text. */
	public static void toast(final String text) throws Exception {
		until(() -> ShadowToast.showedToast(text));
	}

	/** The body the app's server answers to this form, as the app would send it (password as MD5). */
	public static String post(String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		// fields alternate names and values, so it must hold an even number of entries.
		for (int i = 0; i < fields.length; i += 2) {
			// Only a field named exactly password is sent as the MD5 of its bytes; every other
			// value is sent as given.
			String value = fields[i].equals("password") ? MD5.getInstance().hashData(fields[i + 1].getBytes()) : fields[i + 1];
			// Values are URL-encoded as ISO-8859-1, matching the bytes written below. The first
			// pair gets no leading ampersand.
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(value, "ISO-8859-1"));
		}
		// Makes sure the server is up before connecting; the returned server is not needed here.
		server();
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.login-service.example/engine/valida.php").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("ISO-8859-1"));
		out.close();
		return new String(read(c.getInputStream()), "UTF-8");
	}

	/** What the camera does with the uri it is handed: it writes the picture there. */
	public static void takePicture(Context context, Uri uri, int width, int height) throws Exception {
		OutputStream out = context.getContentResolver().openOutputStream(uri);
		// The bitmap is blank, so only its size and its JPEG encoding at quality 90 reach the uri.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** A photo that the gallery holds, as the media store gives it: its uri. */
	public static Uri galleryPhoto(Context context, int width, int height) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "party.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		takePicture(context, uri, width, height);
		return uri;
	}

	public static byte[] read(InputStream in) throws Exception {
		byte[] body = StubServer.readAll(in);
		in.close();
		return body;
	}

	/** A new user on the server, nick prefix + a number; its id. */
	public static String newUser(String nick) throws Exception {
		// The reply is parsed as a JSON object and its id field returned. Every user gets the same
		// password and birth date.
		return new JSONObject(post("username", nick, "password", "secreto", "accion", "nuevouser", "email",
				nick + "@example.com", "fechanacimiento", "1990-01-01", "telefono", "6000000" + users)).getString("id");
	}

	/** Makes the two users friends, as a request and its acceptance do. */
	public static void befriend(String nick, String otherNick, String otherId, String id) throws Exception {
		// The two requests cross: each user names the other's id, so otherId must belong to
		// otherNick and id to nick.
		post("nick", nick, "password", "secreto", "accion", "addfriends", "idfriends", otherId);
		post("nick", otherNick, "password", "secreto", "accion", "addfriends", "idfriends", id);
	}

	/** Pulls the list past its header, as a finger does. */
	public static void pull(View view) {
		// This is one gesture with a single down time. The finger goes down at x 100, y 10, moves
		// to y 150 and then y 300 in 50 ms steps, and lifts: a 290-pixel downward drag.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/** Turns the phone's network location on or off, as its settings do. */
	public static void networkLocation(boolean on) {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** Tells the server where the user is, as LoveTab does. */
	public static void at(String nick, String latitude, String longitude) throws Exception {
		post("nick", nick, "password", "secreto", "accion", "coordenadas", "latitud", latitude, "longitud", longitude, "error", "20");
	}

	/** Creates a user and stores its session in the app, as Login does; its id. */
	public static String logIn(String nick) throws Exception {
		users++;
		String id = newUser(nick);
		// The session goes into the default shared preferences, so activities started afterwards
		// find this user logged in.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Preferences.storeLoginAndPassword(p, nick, "secreto");
		Preferences.setOwnUserId(p, id);
		return id;
	}
}
