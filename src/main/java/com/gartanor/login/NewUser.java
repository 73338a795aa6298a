/*
 * Runs the sign-up screen: it gathers name, password, email, phone, a birth date and an optional
 * avatar, checks them locally, then posts a "nuevouser" request and acts on the numeric "ok" code
 * in the server's JSON reply. The avatar can come from the camera, the gallery or a Facebook
 * profile picture. Every source crops the image, saves it as "temp.jpg" and sets userWithPhoto.
 * createNewUser later reads that file back, Base64-encodes it and uploads it, but only after the
 * new account's credentials have been stored in preferences. Network replies arrive as Handler
 * messages whose what is DID_ERROR or DID_SUCCEED and whose obj is an Exception, a String or a
 * Bitmap.
 */
package com.gartanor.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.facebook.FacebookRetrievePhotoActivity;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.utils.UtilsBitmap;
import com.pritetix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up activity, locked to portrait; on success it opens Login with a fade transition.
 */
public class NewUser extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private final static int MEDIA_IMAGE_REQUEST_CODE = 1;
	private final static int CAMERA_IMAGE_REQUEST_CODE = 2;

	private static final String TAG = "NewUser";

	EditText txtuser, txtpass, txtemail, txtphone, txtpass2;
	RadioButton radio1, radio2, radio3, radio4;
	Spinner spinner;
	Button button_new_user, btndate, btndisclaimer;
	Context c;
	String interest;
	ArrayAdapter<CharSequence> adapter;
	/**
	 * Year and month as the date picker reports them (month 0-based); the adult check in the
	 * submit handler reads them together with dia_usuario.
	 */
	int ano_usuario, mes_usuario;
	LinearLayout lovelayout;
	int icono_seleccionado = 0;
	CheckBox checkDisclaimer;
	String mysex;
	Gallery emoticonos;
	/**
	 * Birth date as "YYYY-MM-DD", sent as fechanacimiento; submit requires its length to be
	 * exactly 10, so an empty value blocks sign-up.
	 */
	String nacimiento = "";
	String ruta_foto = "";
	Bitmap avatar;

	int dia_usuario = 0;
	TextView lblrepre;

	/**
	 * Set only after an avatar has been saved to "temp.jpg"; createNewUser uploads that file only
	 * when this is true.
	 */
	boolean userWithPhoto = false;
	ImageButton btnavatar;
	protected int outputX = 200;
	protected int outputY = 200;
	protected int aspectX = 1;
	protected int aspectY = 1;
	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = true;
	boolean neverbefore = false;
	File globalfile = null;
	String globalidusuario = "";
	private SharedPreferences mPrefs = null;
	/**
	 * Facebook id from the launching intent; when non-empty it drives the profile-picture download
	 * in onCreate and the set_fb_id call after sign-up.
	 */
	String facebookID = "";
	/**
	 * Content URI that the camera writes its full image to; onActivityResult reads it back after
	 * the capture.
	 */
	public static Uri cImageUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_form);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		c = this;

		txtuser = (EditText) findViewById(R.id.newtxtuser);
		txtpass = (EditText) findViewById(R.id.newtxtpass);
		txtemail = (EditText) findViewById(R.id.newtxtemail);
		txtphone = (EditText) findViewById(R.id.newtxtphone);

		button_new_user = (Button) findViewById(R.id.button_new_user);
		btndate = (Button) findViewById(R.id.newbtndate);
		btnavatar = (ImageButton) findViewById(R.id.button_take_picture);

		// With extras present, the keys "email", "birthday" and "id" are all read, and a null
		// email or birthday would throw, so callers passing extras must supply them.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Only pre-fills the email when the value contains "@", so an empty or placeholder
			// value leaves the field blank.
			if (extras.getString("email").contains("@")) {
				txtemail.setText(extras.getString("email"));
			}

			String birthday = extras.getString("birthday");
			if (birthday.length() > 0) {
				// Swaps the first two fields: "07/25/1990" becomes "25/07/1990", which is shown on
				// the date button and also satisfies the "/" check on submit.
				birthday = birthday.substring(3, 5) + "/"
						+ birthday.substring(0, 2) + "/"
						+ birthday.substring(6, 10);
				btndate.setText(birthday);
				// Re-reads the swapped string, so "25/07/1990" yields nacimiento "1990-07-25", the
				// 10-character form that submit requires.
				nacimiento = birthday.substring(6, 10) + "-"
						+ birthday.substring(3, 5) + "-"
						+ birthday.substring(0, 2);
			}
			facebookID = extras.getString("id");

			// The Handler is created on the UI thread, so handleMessage can update btnavatar
			// directly; the profile picture of facebookID is fetched as a Bitmap.
			new HttpConnection(new Handler() {

				@Override
				public void handleMessage(Message message) {

					if (message.what == HttpConnection.DID_ERROR) {

						throwInternetError((Exception) message.obj);
					} else if (message.what == HttpConnection.DID_SUCCEED) {

						Bitmap bmp = (Bitmap) message.obj;
						try {

							// Crops to 200 and saves before displaying, so userWithPhoto is set
							// only after the save succeeds; if the save fails, no upload is
							// attempted.
							Bitmap myavatar = UtilsBitmap.getCroppedBitmap(bmp,
									200);
							UtilsBitmap.saveBitmap(c, myavatar, "temp.jpg");

							btnavatar.setImageBitmap(UtilsBitmap
									.getRoundedCornerBitmap(NewUser.this,
											myavatar, 0));
							userWithPhoto = true;

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			})
					.bitmap("http://graph.facebook.com/" + facebookID
							+ "/picture?type=large");
		}
		checkDisclaimer = (CheckBox) findViewById(R.id.check_box_disclaimer);

		btndisclaimer = (Button) findViewById(R.id.button_show_disclaimer);

		// preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		button_new_user.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Length is checked first, so an empty or three-character password gets the length
				// message rather than the empty-field message.
				if (txtpass.getText().toString().length() < 4) {
					tostada(getString(R.string.msg_error_pass_lenght));
					return;
				}

				// The date button shows "/" only after a picker choice or a Facebook birthday, so
				// an untouched button counts as missing information.
				if (txtuser.getText().toString().length() == 0
						|| txtpass.getText().toString().length() == 0

						|| txtemail.getText().toString().length() == 0

						|| checkDisclaimer.isChecked() == false

						|| btndate.getText().toString().contains("/") == false) {

					tostada(getString(R.string.msg_error_empty_info));
				} else {

					// A 10-character nacimiento means a full date was chosen; anything else gets
					// the unknown-date message.
					if (nacimiento.length() == 10) {

						// This local c shadows the Context field c inside this block.
						final Calendar c = Calendar.getInstance();

						final Calendar adulto = Calendar.getInstance();
						// Builds the 18th birthday on the current calendar: picking 25 July 1990
						// (month 6) gives 25 July 2008. Sign-up proceeds only when now is on or
						// after that moment.
						adulto.set(Calendar.DAY_OF_MONTH, dia_usuario);
						adulto.set(Calendar.YEAR, 18 + ano_usuario);
						adulto.set(Calendar.MONTH, mes_usuario);

						if (c.after(adulto) || c.equals(adulto)) {

							// ok, es adulto
							createNewUser();
						} else {
							// no es adulto
							tostada(getString(R.string.msg_error_non_adult));
						}
					} else {
						tostada(getString(R.string.msg_error_date_unknown));
					}

				}
			}
		});

		btndate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Id 0 is the only id onCreateDialog turns into a date picker.
				showDialog(0);
			}
		});

		btnavatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				imageUploadDialog();
			}
		});

		btndisclaimer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				showDisclaimerHelp();
			}
		});

	}

	/*****************************************************************************
	 * Login
	 ****************************************************************************/

	protected void createNewUser() {

		// preparing params
		List<NameValuePair> arrayLogin = new ArrayList<NameValuePair>();
		// Form parameters for the "nuevouser" action; phone may be empty, since it is never
		// validated.
		arrayLogin.add(new BasicNameValuePair("username", txtuser.getText()
				.toString()));
		arrayLogin.add(new BasicNameValuePair("password", txtpass.getText()
				.toString()));
		arrayLogin.add(new BasicNameValuePair("accion", "nuevouser"));
		arrayLogin.add(new BasicNameValuePair("email", txtemail.getText()
				.toString()));
		arrayLogin.add(new BasicNameValuePair("fechanacimiento", nacimiento));
		arrayLogin.add(new BasicNameValuePair("telefono", txtphone.getText()
				.toString()));

		// Hides the submit button while the request runs, which prevents a second submission;
		// every failure branch below shows it again.
		findViewById(R.id.button_new_user).setVisibility(View.GONE);
		findViewById(R.id.progresslogin).setVisibility(View.VISIBLE);

		// sending
		new HttpConnection(new Handler() {

			@Override
			public void handleMessage(Message message) {

				// On a transport error, only a toast is shown and the progress indicator stays
				// visible.
				if (message.what == HttpConnection.DID_ERROR) {

					throwInternetError((Exception) message.obj);
				} else if (message.what == HttpConnection.DID_SUCCEED) {

					try {
						// The reply must be JSON with a string field "ok"; a missing field or
						// unparsable text lands in the JSONException handler.
						JSONObject md = new JSONObject((String) message.obj);

						//store
						if (md.getString("ok").equals("1")) {

							// Code "1" with a literal "null" id means the server did not create
							// the account, so the form is restored.
							if (!md.getString("id").equals("null")) {
								// storing the id of the user as private
								Preferences.setOwnUserId(mPrefs,
										md.getString("id"));

								// storing the credentials
								Preferences.storeLoginAndPassword(mPrefs,
										txtuser.getText().toString(), txtpass
												.getText().toString());

								// Credentials are stored before the follow-up calls because
								// myFacebookID and the avatar upload read nick and password back
								// from preferences.
								Preferences.setUserPhone(mPrefs, txtphone
										.getText().toString());

								// store facebook id
								if (facebookID.length() > 0) {
									// Links the Facebook id to the new account; the call runs in
									// the background and is not awaited before the avatar upload
									// or navigation.
									myFacebookID();
								}

								// Without a saved avatar, the flow goes straight to Login.
								if (userWithPhoto) {
									List<NameValuePair> arrayUpload = new ArrayList<NameValuePair>();

									// Reads the same "temp.jpg" that the avatar sources wrote
									// through UtilsBitmap.saveBitmap, so the file names must
									// match.
									String imgstr = getStringFromPhoto(getFileStreamPath("temp.jpg"));

									arrayUpload.add(new BasicNameValuePair(
											"nick", Preferences.getUser(mPrefs)));
									arrayUpload.add(new BasicNameValuePair(
											"password", Preferences
													.getPassword(mPrefs)));
									arrayUpload.add(new BasicNameValuePair(
											"accion", "avatarupload"));
									arrayUpload.add(new BasicNameValuePair(
											"file", imgstr));

									new HttpConnection(new Handler() {
										@Override
										public void handleMessage(Message m) {
											// An upload reply not containing "1" only produces a
											// toast; the account already exists, so Login opens
											// either way.
											if (m.what == HttpConnection.DID_ERROR) {
												throwInternetError((Exception) m.obj);
											} else if (m.what == HttpConnection.DID_SUCCEED && !((String) m.obj).contains("1")) {
												tostada(getString(R.string.msg_error_connection));
											}
											// the user exists now, with or without the avatar
											if (m.what == HttpConnection.DID_ERROR || m.what == HttpConnection.DID_SUCCEED) {
												// Runs after either outcome of the upload, because
												// the user is registered even if the avatar is not.
												startActivity(new Intent(
														NewUser.this,
														Login.class));
												overridePendingTransition(
														R.anim.fadein,
														R.anim.fadeout);

											}
										}
									}).request(arrayUpload);
								} else {
									startActivity(new Intent(NewUser.this,
											Login.class));
									overridePendingTransition(R.anim.fadein,
											R.anim.fadeout);
								}

							} else {
								findViewById(R.id.button_new_user).setVisibility(
										View.VISIBLE);
								findViewById(R.id.progresslogin)
										.setVisibility(View.GONE);
								tostada(getString(R.string.msg_error_new_user_server));
							}

							// error 0
						} else if (md.getString("ok").equals("0")) {
							// Codes "0" and "2" to "8" each map to one message and restore the
							// form; any other code leaves the progress indicator showing.
							tostada(getString(R.string.msg_error_creating_user_exists));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 2
						} else if (md.getString("ok").equals("2")) {
							tostada(getString(R.string.msg_error_creating_name_lenght));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 3
						} else if (md.getString("ok").equals("3")) {
							tostada(getString(R.string.msg_error_creating_mail));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 4
						} else if (md.getString("ok").equals("4")) {
							tostada(getString(R.string.msg_error_creating_date));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 5
						} else if (md.getString("ok").equals("5")) {
							tostada(getString(R.string.msg_error_non_adult));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 6
						} else if (md.getString("ok").equals("6")) {
							tostada(getString(R.string.msg_error_creating_pass));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 7
						} else if (md.getString("ok").equals("7")) {
							tostada(getString(R.string.msg_error_creating_pass_empty));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);

							// error 8
						} else if (md.getString("ok").equals("8")) {
							tostada(getString(R.string.msg_error_creating_mail_exists));
							findViewById(R.id.button_new_user).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progresslogin).setVisibility(
									View.GONE);
						}

					}

					catch (JSONException e) {

						// The JSON error message is shown with the connection-error prefix, and
						// the form is made usable again.
						throwInternetError(e);
						findViewById(R.id.button_new_user).setVisibility(
								View.VISIBLE);
						findViewById(R.id.progresslogin).setVisibility(
								View.GONE);
					}

				}
			}
		}).request(arrayLogin);
	}



	/*****************************************************************************
	 * Date
	 ****************************************************************************/
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// The picker's month is 0-based, so the label adds 1: choosing July 5 shows "5 / 7 /
		// 1990".
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			btndate.setText(String.valueOf(dayOfMonth) + " / "
					+ String.valueOf(monthOfYear + 1) + " / "
					+ String.valueOf(year));

			ano_usuario = year;
			mes_usuario = monthOfYear;
			dia_usuario = dayOfMonth;
			
			// Pads month and day to two digits so nacimiento is always ten characters: July 5,
			// 1990 gives "1990-07-05".
			String sm = String.valueOf(monthOfYear+1);
			String sd = String.valueOf(dayOfMonth);
			if (sm.length()==1){
				sm = "0"+sm;
			}
			if (sd.length()==1){
				sd = "0"+sd;
			}

			nacimiento = String.valueOf(year) + "-"
					+ sm + "-"
					+ sd;

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// The picker opens on today's date minus 18 years, the latest birth date that passes the
		// adult check.
		final Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR) - 18;
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);

		switch (id) {
		case 0:

			dialog = new DatePickerDialog(this, mDateSetListener, cyear,
					cmonth, cday);

			break;
		}
		// Any id other than 0 returns null, so no dialog is shown for it.
		return dialog;
	}

	public boolean imageUploadDialog() {

		// Item order matters: index 0 is camera, 1 gallery, 2 Facebook, matching the which checks
		// in the click listener.
		CharSequence[] items = { c.getString(R.string.msg_photo_1),
				c.getString(R.string.msg_photo_2),
				c.getString(R.string.msg_photo_3), };

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(c.getString(R.string.msg_new_photo));

		alertDialog.setCancelable(true);

		alertDialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {
					attachCameraImage();
				}

				if (which == 1) {
					attachGalleryImage();
				}

				if (which == 2) {
					attachFacebookImage();
				}

			}
		});

		alertDialog.setIcon(android.R.drawable.ic_menu_camera);

		alertDialog.show();

		return true;
	}

	public void attachGalleryImage() {

		// The picked image's URI comes back in data.getData() under MEDIA_IMAGE_REQUEST_CODE.
		Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(getImageFromGalleryIntent,
				MEDIA_IMAGE_REQUEST_CODE);
	}

	/**
	 * Creates an empty MediaStore entry first, so the camera writes its full image to a known URI
	 * instead of returning a thumbnail in the result intent.
	 */
	public void attachCameraImage() {

		// define the file-name to save photo taken by Camera activity
		String fileName = "testphoto.jpg";
		// create parameters for Intent with filename
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION,
				"Image capture by camera");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// cImageUri is kept for later use in onActivityResult
		cImageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// create new Intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Because of EXTRA_OUTPUT, the camera result is read from cImageUri, not from the returned
		// intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cImageUri);

		startActivityForResult(intent, CAMERA_IMAGE_REQUEST_CODE);
	}

	@Override
	protected final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Log.d(TAG, "--> Received callback with:" + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or capture does nothing, so any previous avatar and userWithPhoto stay
		// as they were.
		if (resultCode == RESULT_OK) {

			Log.d(TAG, "--> Result OK with:" + requestCode);

			switch (requestCode) {

			case MEDIA_IMAGE_REQUEST_CODE:
				Log.d(TAG, "--> MEDIA_IMAGE_REQUEST_CODE");

				// Only a non-null URI is handled here; otherwise control continues into the camera
				// case.
				Uri originalUri = data.getData();
				if (originalUri != null) {
					Log.d(TAG, "--> Uri is NOT null!");
					// Resolves the picked URI to a file path through the DATA column, so both the
					// EXIF reader and decodeFile can work on the file.
					Cursor cursor = getContentResolver().query(originalUri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					cursor.moveToFirst();

					// Auto rotar
					int o = UtilsBitmap.getExifOrientation(cursor.getString(0));
					// The orientation is read from the original file before decoding, because the
					// cropped Bitmap carries no EXIF data.
					Bitmap bitmap_temp = BitmapFactory.decodeFile(cursor.getString(0));
					cursor.close();

					bitmap_temp = UtilsBitmap.getCroppedBitmap(bitmap_temp,
							200);

					// Auto rotar
					bitmap_temp = UtilsBitmap.getRotatedBitmap(bitmap_temp, o);

					try {

						// The displayed image gets rounded corners, while the unrounded, cropped
						// and rotated image is what gets saved for upload.
						avatar = bitmap_temp;

						btnavatar.setImageBitmap(UtilsBitmap
								.getRoundedCornerBitmap(NewUser.this, bitmap_temp,
										0));
						UtilsBitmap.saveBitmap(NewUser.this, bitmap_temp,
								"temp.jpg");

						userWithPhoto = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}

				// no picked image: falls through to the camera image
			case CAMERA_IMAGE_REQUEST_CODE:
				Log.d(TAG, "--> CAMERA_IMAGE_REQUEST_CODE");

				Bitmap bitmap_temp1 = null;
				// Without a stored capture URI there is nothing to read, so the result is ignored.
				if (cImageUri == null) {
					Log.d(TAG, "--> ImageURI is null!");
					break;
				}
				// Same pipeline as the gallery case: file path, EXIF orientation, decode, crop to
				// 200, rotate, then show and save as "temp.jpg".
				File f2 = (UtilsBitmap.convertImageUriToFile(cImageUri, this));
				Log.d(TAG, "f2.getAbsolutePath() " + f2.getAbsolutePath());

				// Auto rotar
				int o1 = UtilsBitmap.getExifOrientation(f2.getAbsolutePath());
				Bitmap bitmap_temp_sinrotar = BitmapFactory.decodeFile(f2
						.getAbsolutePath());
				bitmap_temp_sinrotar = UtilsBitmap.getCroppedBitmap(
						bitmap_temp_sinrotar, 200);
				bitmap_temp1 = UtilsBitmap.getRotatedBitmap(
						bitmap_temp_sinrotar, o1);

				try {

					avatar = bitmap_temp1;
					btnavatar.setImageBitmap(UtilsBitmap
							.getRoundedCornerBitmap(NewUser.this, bitmap_temp1,
									0));
					UtilsBitmap.saveBitmap(NewUser.this, bitmap_temp1,
							"temp.jpg");
					userWithPhoto = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		}
	}

	/*****************************************************************************
	 * Privacy Help
	 ****************************************************************************/
	@SuppressLint("SetJavaScriptEnabled")
	private void showDisclaimerHelp() {

		// The disclaimer is a cancelable dialog with a WebView that loads the privacy-conditions
		// URL from resources; OK dismisses it.
		final Dialog dialog = new Dialog(this, R.style.Theme_TransparentDlgTest);

		dialog.setContentView(R.layout.help);
		dialog.setCancelable(true);

		WebView webview = (WebView) dialog.findViewById(R.id.webview);

		// JavaScript is enabled for the loaded conditions page.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(getString(R.string.url_cond_privacy));

		TextView texttitle = (TextView) dialog.findViewById(R.id.titlepodium);
		texttitle.setText(getString(R.string.title_help_conditions));

		dialog.findViewById(R.id.buttonOk).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();

	}

	/*****************************************************************************
	 * Global
	 ****************************************************************************/

	public void tostada(final String s) {

		// Posting to the UI thread lets tostada be called from any thread, not only from Handler
		// callbacks.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Despite the name, nothing is thrown: it shows the connection-error text followed by the
	 * exception's message.
	 */
	public void throwInternetError(Exception e){
		tostada(getString(R.string.msg_error_connection)+ ": "+ e.getMessage());
	}

	/**
	 * Turns a saved image file into the string sent as the "file" parameter of avatarupload.
	 */
	private String getStringFromPhoto(File file) {

		String ruta = file.getAbsolutePath();
		Bitmap bMap = BitmapFactory.decodeFile(ruta);

		Matrix mat = new Matrix();
		int o = UtilsBitmap.getExifOrientation(ruta);
		// Rotates by the file's EXIF orientation; an orientation of 0 leaves the pixels as they
		// are.
		mat.postRotate(o);
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG quality 90 before encoding; Base64.DEFAULT inserts line breaks into the output.
		bMapRotate.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		byte[] imageBytes = baos.toByteArray();
		byte[] encode = Base64.encode(imageBytes, Base64.DEFAULT);
		return new String(encode);
	}

	/**
	 * Adds the same fade transition used when leaving for Login.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Sends facebookID under the "set_fb_id" action, using the nick and password just stored in
	 * preferences.
	 */
	public void myFacebookID() {

		List<NameValuePair> arrayFriends = new ArrayList<NameValuePair>();

		// adding the accion
		arrayFriends.add(new BasicNameValuePair("nick", Preferences
				.getUser(mPrefs)));
		arrayFriends.add(new BasicNameValuePair("password", Preferences
				.getPassword(mPrefs)));
		arrayFriends.add(new BasicNameValuePair("accion", "set_fb_id"));
		arrayFriends.add(new BasicNameValuePair("fb_id", facebookID));

		new HttpConnection(new Handler() {

			@Override
			public void handleMessage(Message message) {
				// Errors produce a toast; a successful reply is ignored.
				if (message.what == HttpConnection.DID_ERROR) {
					throwInternetError((Exception) message.obj);
				} else {
					// the server's reply needs no handling
					switch (message.what) {
					case HttpConnection.DID_SUCCEED:
						break;
					}
				}
			}
		}).request(arrayFriends);
	}

	public void attachFacebookImage() {

		// Uses the Facebook id stored in preferences, not the facebookID field from the intent.
		if (Preferences.getFacebookID(mPrefs).length() > 0) {
			new HttpConnection(new Handler() {

				@Override
				public void handleMessage(Message message) {

					if (message.what == HttpConnection.DID_ERROR) {

						throwInternetError((Exception) message.obj);
					} else if (message.what == HttpConnection.DID_SUCCEED) {

						// The downloaded picture is shown before it is saved, and userWithPhoto is
						// set only once saving has succeeded.
						Bitmap bmp = (Bitmap) message.obj;
						try {

							Bitmap myavatar = UtilsBitmap.getCroppedBitmap(bmp,
									200);

							btnavatar.setImageBitmap(UtilsBitmap
									.getRoundedCornerBitmap(c,
											myavatar, 0));
							UtilsBitmap.saveBitmap(c, myavatar, "temp.jpg");
							userWithPhoto = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			})
					.bitmap("http://graph.facebook.com/"
							+ Preferences.getFacebookID(mPrefs)
							+ "/picture?type=large");

		} else {
			// With no stored Facebook id, it shows a message and starts
			// FacebookRetrievePhotoActivity instead of downloading anything.
			tostada(getString(R.string.msg_error_no_fb_id));
			startActivity(new Intent(this, FacebookRetrievePhotoActivity.class));

		}

	}
}
