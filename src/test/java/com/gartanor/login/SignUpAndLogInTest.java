/*
 * Drives the login package's screens under Robolectric against the server that Host reaches. It
 * covers the welcome screen's three choices and its skip to the wall, the sign-up form with its
 * local checks, the server's refusals and a gallery avatar, the privacy terms, login with stored
 * credentials, and the forgotten-password page. Helpers build each activity through its full
 * lifecycle, fill its fields and click its buttons. The tests then read the next started activity,
 * the latest dialog, the expected toast or the shared preferences the screens wrote.
 */
package com.gartanor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gartanor.Host;
import com.gartanor.facebook.FacebookGetInfoActivity;
import com.gartanor.preferences.Preferences;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.net.URL;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpAndLogInTest {
	/**
	 * The application's default preferences, the store the screens keep the session in. Seeding it
	 * before an activity is built changes what that activity does, as the stored login below
	 * shows.
	 */
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void startServer() {
		Host.server();
	}

	/**
	 * Builds the activity through setup so its views and listeners exist, clicks one button and
	 * returns the class name of the activity that click started, as Host.started reports it.
	 */
	private String click(Class<? extends android.app.Activity> from, int button) throws Exception {
		android.app.Activity a = Robolectric.buildActivity(from).setup().get();
		a.findViewById(button).performClick();
		return Host.started(a).getComponent().getClassName();
	}

	@Test
	public void welcomeOffersItsThreeChoicesOrGoesStraightToTheWall() throws Exception {
		assertEquals(NewUser.class.getName(), click(Welcome.class, R.id.connect_by_mail));
		assertEquals(Login.class.getName(), click(Welcome.class, R.id.login_account));
		assertEquals(FacebookGetInfoActivity.class.getName(), click(Welcome.class, R.id.connect_by_facebook));

		// Once a login and password are stored, building Welcome is enough: with no button
		// pressed, it starts the wall and finishes itself.
		Preferences.storeLoginAndPassword(p, "ana", "secreto");
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertEquals(WallActivity.class.getName(), Host.started(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	/**
	 * Fills every field of a fresh sign-up form, with a fixed phone number and the disclaimer
	 * ticked, then sets the birth date through the date button. The caller controls only nick,
	 * password, mail and age.
	 */
	private NewUser form(String nick, String pass, String email, int yearsOld) {
		NewUser form = Robolectric.buildActivity(NewUser.class).setup().get();
		((EditText) form.findViewById(R.id.newtxtuser)).setText(nick);
		((EditText) form.findViewById(R.id.newtxtpass)).setText(pass);
		((EditText) form.findViewById(R.id.newtxtemail)).setText(email);
		((EditText) form.findViewById(R.id.newtxtphone)).setText("600123456");
		((CheckBox) form.findViewById(R.id.check_box_disclaimer)).setChecked(true);
		form.findViewById(R.id.newbtndate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar born = Calendar.getInstance();
		// Month 0 is January, so the date is the first of January of this year minus yearsOld, a
		// birthday already passed. With 16 the user is exactly 16 today, with 25 exactly 25.
		picker.updateDate(born.get(Calendar.YEAR) - yearsOld, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so whatever the confirm click queued has run before the form is
		// handed back and submitted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return form;
	}

	@Test
	public void signUpWithAGalleryAvatarStoresTheAccountAndServesTheAvatar() throws Exception {
		NewUser form = form("nuria", "secreto", "nuria@example.com", 25);
		form.findViewById(R.id.button_take_picture).performClick();
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the picture dialog is the gallery, and choosing it must start a pick on the
		// external image store.
		shadowOf(choose).clickOnItem(1);
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// a gallery that answers with no picture leaves the form as it was
		shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent());

		// Host.galleryPhoto supplies a 300 by 400 picture; the avatar later served for the account
		// is expected to be 200 wide.
		Uri picked = Host.galleryPhoto(form, 300, 400);
		shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));

		form.findViewById(R.id.button_new_user).performClick();
		assertEquals(Login.class.getName(), Host.started(form).getComponent().getClassName());
		// A successful sign-up leaves the new user's id and a logged-in session in the
		// preferences, and that id is the key for the avatar URL.
		String id = Preferences.getOwnUserId(p);
		assertTrue(Preferences.isUserAlreadyLogged(p));
		Bitmap served = BitmapFactory.decodeStream(new URL(form.getString(R.string.url_avatar) + id).openStream());
		assertEquals(200, served.getWidth());
	}

	@Test
	public void signUpRefusesWhatItChecksAndWhatTheServerRefuses() throws Exception {
		// Each form breaks one local rule and each call expects its own message: a three-letter
		// password, an empty nick, and a birth date 16 years back.
		form("tomas", "abc", "tomas@example.com", 30).findViewById(R.id.button_new_user).performClick();
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_pass_lenght));
		form("", "secreto", "tomas@example.com", 30).findViewById(R.id.button_new_user).performClick();
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_empty_info));
		form("tomas", "secreto", "tomas@example.com", 16).findViewById(R.id.button_new_user).performClick();
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_non_adult));

		// The nick is registered first, so the next two forms pass every local check and only the
		// server's answer can refuse them, once for the nick and once for the mail.
		Host.newUser("ocupado");
		form("ocupado", "secreto", "otro@example.com", 30).findViewById(R.id.button_new_user).performClick();
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_creating_user_exists));
		form("tomas", "secreto", "ocupado@example.com", 30).findViewById(R.id.button_new_user).performClick();
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_creating_mail_exists));
	}

	@Test
	public void privacyTermsShowTheirPage() {
		NewUser form = Robolectric.buildActivity(NewUser.class).setup().get();
		form.findViewById(R.id.button_show_disclaimer).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertEquals(form.getString(R.string.url_cond_privacy),
				shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private Login login(String nick, String pass) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtuser)).setText(nick);
		((EditText) login.findViewById(R.id.txtpass)).setText(pass);
		login.findViewById(R.id.button_login_user).performClick();
		return login;
	}

	@Test
	public void logInStoresTheUserAndOpensTheWall() throws Exception {
		String id = Host.newUser("lucia");
		// The nick has a trailing blank and still logs in. The second Login screen shows both
		// fields exactly as typed, blank included, so the stored credentials are kept as entered.
		Login login = login("lucia ", "secreto");
		assertEquals(WallActivity.class.getName(), Host.started(login).getComponent().getClassName());
		assertEquals(id, Preferences.getOwnUserId(p));
		assertTrue(Preferences.getLoveShowAvatar(p));

		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("lucia ", ((EditText) again.findViewById(R.id.txtuser)).getText().toString());
		assertEquals("secreto", ((EditText) again.findViewById(R.id.txtpass)).getText().toString());
	}

	@Test
	public void logInRefusesAWrongPasswordAndEmptyFields() throws Exception {
		Host.newUser("mario");
		login("mario", "otra");
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_wrong_user_pass));
		login("mario", "");
		Host.toast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_user_pass_missing));
		// Neither refused attempt leaves a session behind.
		assertTrue(!Preferences.isUserAlreadyLogged(p));
	}

	@Test
	public void forgotPasswordOpensItsPage() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.button_forgot_pass).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		assertNotNull(page);
		assertEquals(login.getString(R.string.url_forgot_pass), page.getDataString());
	}
}
