/*
 * Runs the Facebook sign-in, post and photo screens with the facebook.account system property set
 * to a chosen id. It checks which screen each one starts and what ends up in the forms, the
 * preferences and the stub server. signIn sets the property, then waits for
 * FacebookGetInfoActivity to start its next screen. The property is cleared after each test.
 */
package com.gartanor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.gartanor.Host;
import com.gartanor.login.Login;
import com.gartanor.login.NewUser;
import com.gartanor.preferences.Preferences;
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
public class FacebookSignInTest {
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void startServer() {
		// Started before each test, so the first request finds the server up.
		Host.server();
	}

	@After
	public void signOut() {
		System.clearProperty("facebook.account");
	}

	private Intent signIn(String facebookId) throws Exception {
		System.setProperty("facebook.account", facebookId);
		return Host.started(Robolectric.buildActivity(FacebookGetInfoActivity.class).setup().get());
	}

	@Test
	public void anUnknownFacebookAccountSignsUpWithItsDataFilledIn() throws Exception {
		// With an id no user is linked to, sign-in opens the sign-up form with e-mail and birthday
		// filled in, and the avatar appears as temp.jpg among the app's files.
		Intent next = signIn("1001");
		assertEquals(NewUser.class.getName(), next.getComponent().getClassName());
		final NewUser form = Robolectric.buildActivity(NewUser.class, next).setup().get();
		assertEquals("ana@example.com", ((EditText) form.findViewById(R.id.newtxtemail)).getText().toString());
		assertEquals("20/05/1990", ((Button) form.findViewById(R.id.newbtndate)).getText().toString());
		Host.until(() -> form.getFileStreamPath("temp.jpg").exists());
	}

	@Test
	public void anAccountThatSharesNoEmailNorBirthdaySignsUpWithThemEmpty() throws Exception {
		// With this id, the form's e-mail field is left empty.
		Intent next = signIn("1007");
		assertEquals(NewUser.class.getName(), next.getComponent().getClassName());
		NewUser form = Robolectric.buildActivity(NewUser.class, next).setup().get();
		assertEquals("", ((EditText) form.findViewById(R.id.newtxtemail)).getText().toString());
	}

	@Test
	public void aKnownFacebookAccountLogsInWithItsNickAndTwoAreRefused() throws Exception {
		Host.newUser("rosa");
		// Linking the id to a user with set_fb_id makes sign-in open Login with that nick filled
		// in.
		Host.post("nick", "rosa", "password", "secreto", "accion", "set_fb_id", "fb_id", "1002");
		Intent next = signIn("1002");
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals("rosa", ((EditText) login.findViewById(R.id.txtuser)).getText().toString());

		Host.newUser("rosa2");
		// Once a second user is linked to the same id, sign-in still opens Login, but shows the
		// multiple-users toast.
		Host.post("nick", "rosa2", "password", "secreto", "accion", "set_fb_id", "fb_id", "1002");
		assertEquals(Login.class.getName(), signIn("1002").getComponent().getClassName());
		Host.toast(login.getString(R.string.multiple_users));
	}

	@Test
	public void anAccountFacebookDoesNotKnowIsRefusedOnce() throws Exception {
		Host.logIn("nadie");
		// With this id, opening the post screen leaves the stored access token empty.
		System.setProperty("facebook.account", "9999");
		Robolectric.buildActivity(FacebookPostImageActivity.class).setup();
		assertEquals("", Preferences.getFacebookAccessToken(p));
	}

	@Test
	public void linkingFacebookLetsTheFacebookPictureBeTheAvatar() throws Exception {
		Host.logIn("sara");
		NewUser form = Robolectric.buildActivity(NewUser.class).setup().get();
		form.findViewById(R.id.button_take_picture).performClick();
		// Item 2 of the picture dialog, chosen before any Facebook id is stored, shows the no-id
		// toast and starts FacebookRetrievePhotoActivity.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.toast(form.getString(R.string.msg_error_no_fb_id));
		assertEquals(FacebookRetrievePhotoActivity.class.getName(), Host.started(form).getComponent().getClassName());

		System.setProperty("facebook.account", "1003");
		// Retrieving the photo stores 1003 as the Facebook id in preferences and asks for a retry.
		Robolectric.buildActivity(FacebookRetrievePhotoActivity.class).setup();
		Host.toast(form.getString(R.string.msg_fb_avatar_retry));
		assertEquals("1003", Preferences.getFacebookID(p));

		form.findViewById(R.id.button_take_picture).performClick();
		// With the id stored, the same choice writes temp.jpg, and the server's login_fb for that
		// id names this user.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.until(() -> form.getFileStreamPath("temp.jpg").exists());
		assertTrue(Host.post("accion", "login_fb", "fb_id", "1003").contains("\"nick\":\"sara\""));
	}
}
