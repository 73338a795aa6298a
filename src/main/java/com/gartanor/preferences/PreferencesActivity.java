/*
 * Builds the settings screen from a preference XML resource and gives each entry a click or change
 * handler that opens a dialog, starts another activity or posts a form to the server through
 * HttpConnection. Every form post carries the stored nick and password plus an "accion" field, and
 * its reply comes back on a Handler that usually reports through tostada. The shared-preference
 * listener, the sentence change listener and the dialogs set the changed flag, and onPause reads
 * it once to push the sex, likes and love settings. Avatar changes take one of two paths: camera
 * or gallery into onActivityResult and processPhoto, or Facebook into attachFacebookImage. Both
 * save a cropped JPEG to app storage and upload it.
 */
package com.gartanor.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.facebook.FacebookGetFriendsActivity;
import com.gartanor.facebook.FacebookRetrievePhotoActivity;
import com.gartanor.friends.InvitationsFromFriends;
import com.gartanor.friends.InvitationsFromLovers;
import com.gartanor.friends.InviteFriends;
import com.gartanor.http.HttpConnection;
import com.gartanor.login.Welcome;
import com.gartanor.types.ImageAdapter;
import com.gartanor.utils.UtilsBitmap;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class registers itself as the shared-preference listener in onResume and unregisters in
 * onPause, so only edits made while the screen is in front set the changed flag.
 */
public class PreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener{

	/**
	 * Default shared preferences of this activity. This is the same store the preference screen
	 * writes to, so the Preferences helpers read values the user has just edited.
	 */
	private SharedPreferences mPrefs = null;
	private static final String TAG = "PreferencesActivity";
	/**
	 * Holds this activity, assigned in onCreate. Dialogs, strings and broadcasts all go through
	 * it, so nothing here may run before onCreate.
	 */
	Context context;

	/**
	 * Zero-based position last selected in the animal gallery. The Save button stores it as
	 * position + 1.
	 */
	int animal_position=0;
	/**
	 * Dirty flag for the love and interest settings. The listener, the sentence change handler and
	 * the semaphore and party dialogs set it, and onPause clears it after syncing.
	 */
	boolean changed=false;
	/**
	 * The two request codes let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int IMAGE_PICK = 1;
	private static final int IMAGE_CAPTURE = 2;

	// File content URI
	public static Uri cImageUri;
	File globalfile=null;
	String globalidusuario="";
	/**
	 * Holds the gallery query result only between the query and its close in imageFromGallery.
	 */
	Cursor cursor=null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences must be inflated from the resource before any findPreference call below;
		// otherwise those calls find nothing.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
		context = this;	

		// Get an instance of preferences 
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Locks the screen to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		EditTextPreference sentencePref = (EditTextPreference) findPreference("flirt_sentence");
		// Seeds the sentence entry's default from the stored love message.
		sentencePref.setDefaultValue(Preferences.getLoveMessage(mPrefs));

		Preference customPref = findPreference("user_display_picture");
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {	
				// Returns imageUploadDialog's result, which is always true, so the click counts as
				// handled.
				return imageUploadDialog();
			}
		});

		// Log-out asks for confirmation first. Cancel does nothing.
		Preference customPref2 = findPreference("log_out");
		customPref2.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
				alertbox.setMessage(getString(R.string.msg_close_session));
				alertbox.setPositiveButton(context.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

						// The order matters: user data is reset and the stored credentials are
						// blanked before the SHUTDOWN broadcast goes out, and only then is Welcome
						// launched.
						Preferences.resetUserData(mPrefs, context);
						Preferences.storeLoginAndPassword(mPrefs, "", "");

						Intent i = new Intent();
						i.setAction("com.gartanor.SHUTDOWN");
						context.sendBroadcast(i);

						// Each page-view call runs on a new thread so the tracker call stays off
						// the UI thread.
						new Thread(new Runnable() {
							public void run() {
								WallActivity.tracker.trackPageView("/SessionClosed");
							}
						}).start();

						Intent intent = new Intent(context, Welcome.class);
						intent.setAction(Intent.ACTION_MAIN);
						// These flags keep Welcome out of history and recents, and clear the
						// activities above it if it is already on the stack.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);

					}
				});
				alertbox.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {}
				});
				// display box
				alertbox.show();
				// Returns false, so the framework treats the click as not handled.
				return false;
			}
		});


		Preference customPref3 = findPreference("accept_reject_friends");
		customPref3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, InvitationsFromFriends.class);
				startActivity(intent);
				return true;
			}
		});

		Preference customPref4 = findPreference("accept_reject_lovers");
		customPref4.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, InvitationsFromLovers.class);
				startActivity(intent);
				return true;
			}
		});

		Preference customPref5 = findPreference("refresh_friends");
		customPref5.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showAddContactsDialog();
				return true;
			}
		});

		Preference customPref6 = findPreference("love_animal");
		customPref6.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showAnimalDialog();
				return true;
			}
		});


		Preference customPref7 = findPreference("disponibility");
		customPref7.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showSemaphoreDialog();
				return true;
			}
		});

		Preference customPref8 = findPreference("feedback");
		customPref8.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new Thread(new Runnable() {
				     public void run() {
				    	 WallActivity.tracker.trackPageView("/FeedbackDialog");
				     }
				}).start();
				showFeedBackDialog();
				return true;
			}
		});

		Preference customPref9 = findPreference("about");
		customPref9.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new Thread(new Runnable() {
				     public void run() {
				    	 WallActivity.tracker.trackPageView("/AboutDialog");
				     }
				}).start();
				showAbout();
				return true;
			}
		});

		Preference customPref10 = findPreference("love_enabled");
		customPref10.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// For a CheckBoxPreference the framework toggles the box before this listener
				// runs. If the stored flag reads enabled, the user picks a colour in the semaphore
				// dialog; otherwise the disabled state goes out at once as semaforo "0".
				if (Preferences.getLoveEnabled(mPrefs)) {
					showSemaphoreDialog();
				} else {
					sendSemaphore();
				}
				return true;
			}
		});


		Preference customPref11 = findPreference("show_avatar");
		customPref11.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				sendShowPhoto();
				return true;
			}
		});

		Preference customPref12 = findPreference("flirt_sentence");
		customPref12.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		        // Any sentence edit marks the settings dirty, and returning true lets the new
		        // value be saved. onPause later pushes it through setLoveState and
		        // sendLoveMessage.
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	new Thread(new Runnable() {
					     public void run() {
					    	 WallActivity.tracker.trackPageView("/ChangeSentenceDialog");
					     }
					}).start();
		        	changed=true;
		            return true;
		        }
		    });
		
		
		Preference customPref13 = findPreference("cond_servicio");
		customPref13.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(context, PreferencesLicenseActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		});


	}

	/**
	 * Offers three sources for a new avatar: index 0 opens the camera, 1 the gallery and 2 the
	 * Facebook profile picture. Always returns true.
	 */
	public boolean imageUploadDialog() {

		CharSequence[] items = {context.getString(R.string.msg_photo_1), context.getString(R.string.msg_photo_2),context.getString(R.string.msg_photo_3)};

		AlertDialog.Builder lAlertDialog = new AlertDialog.Builder(context);

		lAlertDialog.setTitle(context.getString(R.string.msg_new_photo));
		lAlertDialog.setCancelable(true);

		lAlertDialog.setItems(items,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if(which==0){
					CameraLauncher();
				}
				if(which==1){
					ImagePickLauncher();
				}
				if(which==2){
					attachFacebookImage();
				}
			}
		});

		lAlertDialog.setIcon(android.R.drawable.ic_menu_camera);

		lAlertDialog.show();

		return true;
	}

	/**
	 * With a stored Facebook ID this fetches the large Graph profile picture as a bitmap. On
	 * success it crops the picture to 200, saves it as friend_<own id>.jpg, reads that file back
	 * as a string and posts it as avatarupload. Without an ID it shows an error toast and opens
	 * FacebookRetrievePhotoActivity to obtain one.
	 */
	public void attachFacebookImage() {

		if(Preferences.getFacebookID(mPrefs).length()>0){

			HttpConnection http= new HttpConnection(new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == HttpConnection.DID_ERROR){
						throwInternetError((Exception) msg.obj);
					}else if (msg.what == HttpConnection.DID_SUCCEED){
						Bitmap bm=(Bitmap) msg.obj;
						try{
							Bitmap bmCroppedScaled = UtilsBitmap.getCroppedBitmap(bm, 200);
							UtilsBitmap.saveBitmap(context, bmCroppedScaled, "friend_"+Preferences.getOwnUserId(mPrefs)+".jpg");
							// Upload
							List<NameValuePair> arrayUpload = new ArrayList<NameValuePair>();
							String imgstr=Preferences.getStringFromPhoto(context.getFileStreamPath("friend_"+Preferences.getOwnUserId(mPrefs)+".jpg"));
							arrayUpload.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
							arrayUpload.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
							arrayUpload.add(new BasicNameValuePair("accion", "avatarupload"));
							arrayUpload.add(new BasicNameValuePair("file",imgstr));

							HttpConnection msgupload=new HttpConnection(new Handler() {
								public void handleMessage(Message msg) {
									if (msg.what == HttpConnection.DID_ERROR){
										throwInternetError((Exception) msg.obj);
									}else if (msg.what == HttpConnection.DID_SUCCEED){

										String rs=(String) msg.obj;

										// Any reply that contains the character 1 counts as
										// success, for example "1" or "10". The cache clear and
										// REFRESH broadcast below run whatever the reply says.
										if(rs.contains("1")){
											tostada(getString(R.string.msg_avatar_uploaded));
										}

										// Clearing the shared image cache and broadcasting REFRESH
										// make other screens reload the new avatar instead of
										// showing a cached copy.
										WallActivity.imageLoader.clearCache();
										sendBroadcast(new Intent("com.gartanor.REFRESH"));

									}
								}
							});

							msgupload.request(arrayUpload);

						}catch(Exception e){
							e.printStackTrace();
						}
					}

				}
			});
			http.bitmap("http://graph.facebook.com/"+Preferences.getFacebookID(mPrefs)+"/picture?type=large");

		}else{
			tostada(getString(R.string.msg_error_no_fb_id));
			startActivity(new Intent(this, FacebookRetrievePhotoActivity.class));
		}
	}

	/**
	 * The pick intent is wrapped in a chooser. Its result comes back to onActivityResult under
	 * IMAGE_PICK.
	 */
	private void ImagePickLauncher() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, context.getString(R.string.msg_pick_photo)), IMAGE_PICK);
	}

	/**
	 * Inserts an empty MediaStore image row with a title, description and JPEG MIME type, and asks
	 * the camera to write the photo to that row's URI. The URI is kept in cImageUri because the
	 * capture result brings no image data back for imageFromCamera.
	 */
	private void CameraLauncher() {

		String fileName = "newImage.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, UtilsBitmap.MyPhotoContentProvider.CONTENT_URI);
		cImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// specify the file location with the extra data
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cImageUri);
		
		startActivityForResult(intent, IMAGE_CAPTURE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled. A cancelled pick or capture, or an unknown request code, does
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IMAGE_PICK:
				imageFromGallery(resultCode,data);
				break;
			case IMAGE_CAPTURE:
				imageFromCamera(resultCode,data);
				break;
			}
		}
	}

	/**
	 * Resolves cImageUri to a File for its path and size. It then decodes the image downsampled by
	 * a factor UtilsBitmap computes from the URI, and passes the bitmap with the path so
	 * processPhoto can apply the EXIF rotation.
	 */
	private void imageFromCamera(int resultCode, Intent data){
		
		new Thread(new Runnable() {
		     public void run() {
		    	 WallActivity.tracker.trackPageView("/NewPhotoCamera");
		     }
		}).start();

		File source= UtilsBitmap.convertImageUriToFile(cImageUri,this);
		
		Log.d(TAG, "tamaño de la imagen "+source.length());
		
		int optimalSample = UtilsBitmap.retrieveAlexHack(cImageUri, this);
		Log.d(TAG, "optimal sampling "+optimalSample);
		Bitmap foto = UtilsBitmap.readBitmap(cImageUri,this, optimalSample);

		processPhoto(foto,source.getAbsolutePath());

	}

	/**
	 * Looks up the picked image's file path through the MediaStore DATA column, then decodes the
	 * image downsampled from its URI. When the query returns no cursor, a toast is shown and
	 * nothing is uploaded.
	 */
	private void imageFromGallery(int resultCode, Intent data){

		Uri selectedImage = data.getData();
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		if (cursor==null){
			tostada(getString(R.string.msg_error_gallery));
		}else{
			// Reads only the first row. The path can still come back null, and processPhoto
			// handles that case.
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String filePath = cursor.getString(columnIndex);
			cursor.close();

			new Thread(new Runnable() {
			     public void run() {
			    	 WallActivity.tracker.trackPageView("/NewPhotoGallery");
			     }
			}).start();

			int optimalSample = UtilsBitmap.retrieveAlexHack(selectedImage, this);
			Log.d(TAG, "optimal sampling "+optimalSample);
			Bitmap foto=UtilsBitmap.readBitmap(selectedImage,this, optimalSample);

			processPhoto(foto,filePath);
		}
	}

	/**
	 * Crops the photo to 200, rotates it by its EXIF orientation when a path is known, saves it as
	 * friend_<own id>.jpg and uploads it as avatarupload. A reply containing 1 triggers the
	 * success toast, and errors show the exception message.
	 */
	private void processPhoto(Bitmap foto, String filePath) {

		Bitmap bmCroppedScaled = UtilsBitmap.getCroppedBitmap(foto, 200);
		// The gallery may not expose a file path, in which case the EXIF rotation is skipped
		if(filePath!=null && filePath.length()>0){
			bmCroppedScaled=UtilsBitmap.getRotatedBitmap(bmCroppedScaled, UtilsBitmap.getExifOrientation(filePath));
		}

		try{
			UtilsBitmap.saveBitmap(this, bmCroppedScaled, "friend_"+Preferences.getOwnUserId(mPrefs)+".jpg");

			// Recycling frees the bitmap's pixels right after saving, so the bitmap must not be
			// used afterwards.
			bmCroppedScaled.recycle();

		}catch(Exception e){
			e.printStackTrace();
		}

		// Upload
		List<NameValuePair> arrayUpload = new ArrayList<NameValuePair>();
		// The upload reads the saved JPEG back from app storage instead of using the bitmap, which
		// has already been recycled.
		String imgstr=Preferences.getStringFromPhoto(context.getFileStreamPath("friend_"+Preferences.getOwnUserId(mPrefs)+".jpg"));
		arrayUpload.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayUpload.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
		arrayUpload.add(new BasicNameValuePair("accion", "avatarupload"));
		arrayUpload.add(new BasicNameValuePair("file",imgstr));

		HttpConnection msgupload=new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR){
					throwInternetError((Exception) msg.obj);
				}else if (msg.what == HttpConnection.DID_SUCCEED){
					String rs=(String) msg.obj;
					if(rs.contains("1")){
						tostada(getString(R.string.msg_avatar_uploaded));
					}

				}

			}
		});

		msgupload.request(arrayUpload);

	}


	/**
	 * Sends the user back to Welcome when no login is stored, or when the cached friends reply
	 * holds the {"login":"0"} marker. In that case it resets user data and finishes this activity.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(!Preferences.isUserAlreadyLogged(mPrefs) || Preferences.getCacheFriendsVersion(mPrefs).contains("{\"login\":\"0\"}")){
			
			new Thread(new Runnable() {
			     public void run() {
			    	 WallActivity.tracker.trackPageView("/PreferencesTab");
			     }
			}).start();
			
			Log.i(TAG, "User is not logged! Come back to login dialog...");
			// Hides the window so the settings do not flash before Welcome opens.
			setVisible (false);
			Preferences.resetUserData(mPrefs, this);

			Intent loginIntent = new Intent(this, Welcome.class);
			loginIntent.setAction(Intent.ACTION_MAIN);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
		}

		// Runs on every resume, the redirect path included, and pairs with the unregister call in
		// onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Does work only when something changed. It first turns sexual_interest into sex and likes
	 * values. It then saves the love state, sends the sentence, posts sexo_quebusco, clears the
	 * flag and broadcasts REFRESH.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (changed) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

			//sexual interest
			if (prefs.getString("sexual_interest", "0").equals("1")) {
				// Mapping traced from the branches: "1" gives sex "0" and likes "1", "2" gives
				// "1"/"0", "3" gives "0"/"0" and "4" gives "1"/"1". Any other value, including the
				// default "0", leaves both as they were.
				Preferences.setUserSex(mPrefs, "0"); Preferences.setUserLikes(mPrefs, "1");
			} else if (prefs.getString("sexual_interest", "0").equals("2")){
				Preferences.setUserSex(mPrefs, "1");Preferences.setUserLikes(mPrefs, "0");
			} else if (prefs.getString("sexual_interest", "0").equals("3")){
				Preferences.setUserSex(mPrefs, "0"); Preferences.setUserLikes(mPrefs, "0");
			} else if (prefs.getString("sexual_interest", "0").equals("4")) {
				Preferences.setUserSex(mPrefs, "1"); Preferences.setUserLikes(mPrefs, "1");
			}

			//love options
			Preferences.setLoveState(mPrefs, prefs.getBoolean("love_enabled", true),
					prefs.getString("flirt_sentence", ""), "",
					prefs.getString("disponibility",""),
					Preferences.getLoveAnimal(mPrefs),
					prefs.getBoolean("show_avatar", false));
			// Runs after setLoveState and reads the message through Preferences.getLoveMessage.
			sendLoveMessage();

			//send post message
			List<NameValuePair> arrayLovePrefs = new ArrayList<NameValuePair>();
			arrayLovePrefs.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
			arrayLovePrefs.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
			arrayLovePrefs.add(new BasicNameValuePair("accion", "sexo_quebusco"));
			// Sends the sex and likes values just set by the mapping above.
			arrayLovePrefs.add(new BasicNameValuePair("sexo", Preferences.getUserSex(mPrefs)));
			arrayLovePrefs.add(new BasicNameValuePair("sexodeseado", Preferences.getUserLikes(mPrefs)));

			HttpConnection msgLovePrefs = new HttpConnection(new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == HttpConnection.DID_SUCCEED){

						String rs=(String) msg.obj;
					}
				}
			});

			msgLovePrefs.request(arrayLovePrefs);
			// Cleared here, so a later pause with no new edits sends nothing.
			changed=false;
			context.sendBroadcast(new Intent().setAction("com.gartanor.REFRESH"));
		}
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only these six keys mark the settings dirty. Changes to any other key leave the flag
		// alone.
		if (key.equals("party_mode") || key.equals("sexual_interest") || 
				key.equals("disponibility") || key.equals("show_avatar") || key.equals("flirt_sentence") || key.equals("love_enabled")) {
			changed=true;
		}
	}

	/**
	 * Shows a feedback box. Tapping the button hides it, posts the text as sugerencia and cancels
	 * the dialog straight away. The success toast arrives later from the Handler, after the dialog
	 * is gone, and failures show nothing.
	 */
	public void showFeedBackDialog(){
		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);

		dialog.setContentView(R.layout.feedback);
		dialog.setCancelable(true);
		final EditText feedback=(EditText)dialog.findViewById(R.id.txtMessage);
		final Button buttonOk=(Button) dialog.findViewById(R.id.buttonMessage);

		View.OnClickListener botonreply = new View.OnClickListener() {
			public void onClick(View v) {
				buttonOk.setVisibility(View.GONE);
				List<NameValuePair> arrayFeedback = new ArrayList<NameValuePair>();
				arrayFeedback.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
				arrayFeedback.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
				arrayFeedback.add(new BasicNameValuePair("accion", "sugerencia"));
				arrayFeedback.add(new BasicNameValuePair("sugerencia",feedback.getText().toString()));

				HttpConnection msgfeedback = new HttpConnection(new Handler() {
					public void handleMessage(Message msg) {

						if (msg.what == HttpConnection.DID_SUCCEED){
							tostada(getString(R.string.msg_feedback_sent));
						}

					}
				});
				msgfeedback.request(arrayFeedback);
				dialog.cancel();
			}
		};

		buttonOk.setOnClickListener(botonreply);

		dialog.show();
	}

	/**
	 * Offers two ways to find friends. The agenda button requests the friend list, records the
	 * request type as "agenda" and opens InviteFriends without waiting for the reply. The Facebook
	 * button opens FacebookGetFriendsActivity. Both leave the dialog open, and only OK closes it.
	 */
	public void showAddContactsDialog(){
		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);

		dialog.setContentView(R.layout.search_friends);

		dialog.findViewById(R.id.connect_by_agenda).setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				List<NameValuePair> arrayFriends = new ArrayList<NameValuePair>();
				arrayFriends.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
				arrayFriends.add(new BasicNameValuePair("accion", "amigos"));

				HttpConnection msgfriends = new HttpConnection(new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what == HttpConnection.DID_ERROR){
							throwInternetError((Exception) msg.obj);
						}else if (msg.what == HttpConnection.DID_SUCCEED){
							// The reply is cached through setCacheFriendsVersion, the same value
							// onResume checks for the logged-out marker.
							Preferences.setCacheFriendsVersion(mPrefs, (String) msg.obj);
						}
					}
				});

				msgfriends.request(arrayFriends);
				Preferences.setFriendRequestType(mPrefs, "agenda");


				Intent intent = new Intent(context, InviteFriends.class);
				startActivity(intent);
			}
		});

		dialog.findViewById(R.id.connect_by_fb).setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(PreferencesActivity.this, FacebookGetFriendsActivity.class);
				startActivity(intent);
			}
		});

		dialog.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		dialog.show();  
	}

	/**
	 * Stored animals are 1-based decimal strings, and gallery positions are 0-based. For example,
	 * stored "3" selects position 2 and shows sentence 2, and saving at position 2 stores "3"
	 * again. The stored value must parse as an int, or Integer.parseInt throws.
	 */
	public void showAnimalDialog(){
		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.select_animal);
		dialog.setCancelable(true);

		final TextView txtayuda=(TextView)dialog.findViewById(R.id.txtayuda);
		txtayuda.setText(Preferences.getAnimalSentence(Integer.parseInt(Preferences.getLoveAnimal(mPrefs)) - 1, mPrefs));
		final Gallery emoticonos=(Gallery)dialog.findViewById(R.id.emoticons);
		final int animalIndex = Integer.parseInt(Preferences.getLoveAnimal(mPrefs));
		emoticonos.setAdapter(new ImageAdapter(context));
		emoticonos.setSelection((animalIndex-1));

		emoticonos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Each selection updates animal_position and the help text under the gallery.
				animal_position=position;
				txtayuda.setText(Preferences.getAnimalSentence(position, mPrefs));

			}
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		dialog.findViewById(R.id.buttonGuardar).setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view)
			{
				// Save stores the choice, posts it through sendAnimal and closes the dialog.
				Preferences.setLoveAnimal(mPrefs, String.valueOf(animal_position+1));
				sendAnimal();
				dialog.cancel();
			}

		});

		dialog.show();  
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a light. Red disables love, orange
	 * enables it with semaphore "1" and green enables it with "2". Each choice also sets the
	 * love_enabled checkbox to match, marks the settings dirty, sends the state and dismisses the
	 * dialog.
	 */
	public void showSemaphoreDialog(){
		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);

		dialog.setContentView(R.layout.semaphore);
		dialog.setCancelable(false);

		ImageView red=(ImageView) dialog.findViewById(R.id.red);
		ImageView orange=(ImageView)dialog.findViewById(R.id.orange);
		ImageView green=(ImageView)dialog.findViewById(R.id.green);

		red.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				Preferences.setLoveEnabled(mPrefs, false);
				CheckBoxPreference cr=(CheckBoxPreference) findPreference("love_enabled");
				cr.setChecked(false);
				changed=true;
				sendSemaphore();
				dialog.dismiss();
			}
		});

		orange.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				Preferences.setLoveEnabled(mPrefs, true);
				Preferences.setLoveSemaphore(mPrefs, "1");
				CheckBoxPreference cr=(CheckBoxPreference) findPreference("love_enabled");
				cr.setChecked(true);
				changed=true;
				sendSemaphore();
				dialog.dismiss();
			}
		});

		green.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				Preferences.setLoveEnabled(mPrefs, true);
				CheckBoxPreference cr=(CheckBoxPreference) findPreference("love_enabled");
				cr.setChecked(true);
				Preferences.setLoveSemaphore(mPrefs, "2");
				changed=true;
				sendSemaphore();
				dialog.dismiss();
			}
		});

		// The disponibility entry is selectable only while love is enabled.
		DialogInterface.OnDismissListener listener=new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

				if(Preferences.getLoveEnabled(mPrefs)){
					findPreference("disponibility").setSelectable(true);
				}else{
					findPreference("disponibility").setSelectable(false);
				}
			}
		};
		dialog.setOnDismissListener(listener);
		dialog.show();  
	}

	/**
	 * Sends the stored semaphore while love is enabled and "0" otherwise; after orange, for
	 * example, it sends "1". Only a successful reply of "0" gives a toast, and network errors pass
	 * silently.
	 */
	public void sendSemaphore(){

		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();
		arrayLoveInfo.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion","semaforo"));
		if(Preferences.getLoveEnabled(mPrefs)){
			arrayLoveInfo.add(new BasicNameValuePair("semaforo", Preferences.getLoveSemaphore(mPrefs)));
		}else{
			arrayLoveInfo.add(new BasicNameValuePair("semaforo", "0"));
		}

		HttpConnection msgSemaphore = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_SUCCEED){

					String rs=(String) msg.obj;
					if(rs.equals("0")){
						tostada(getString(R.string.msg_error_sending_love));
					}
				}
			}
		});

		msgSemaphore.request(arrayLoveInfo);
	}

	/**
	 * Sends mostrar_foto as "1" or "0" according to Preferences.getLoveShowAvatar. A reply of "0"
	 * shows the error toast.
	 */
	public void sendShowPhoto(){

		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();
		arrayLoveInfo.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion","mostrar_foto"));
		if(Preferences.getLoveShowAvatar(mPrefs)){
			arrayLoveInfo.add(new BasicNameValuePair("mostrar_foto", "1"));
		}else{
			arrayLoveInfo.add(new BasicNameValuePair("mostrar_foto", "0"));
		}

		HttpConnection msgShow = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_SUCCEED){

					String rs=(String) msg.obj;
					if(rs.equals("0")){
						tostada(getString(R.string.msg_error_sending_love));
					}
				}
			}
		});

		msgShow.request(arrayLoveInfo);
	}

	/**
	 * Called only from onPause once the love state has been saved. It posts the stored message as
	 * mensaje_ligar and toasts only when the reply is "0".
	 */
	private void sendLoveMessage(){

		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();
		arrayLoveInfo.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion","mensaje_ligar"));
		arrayLoveInfo.add(new BasicNameValuePair("mensaje_ligar", Preferences.getLoveMessage(mPrefs)));

		HttpConnection msgLoveMessage = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_SUCCEED){

					String rs=(String) msg.obj;
					if(rs.equals("0")){
						tostada(getString(R.string.msg_error_sending_love));
					}
				}
			}
		});
		msgLoveMessage.request(arrayLoveInfo);
	}


	/**
	 * Preselects the radio button matching the stored party frequency "1", "2" or "3". Save does
	 * nothing until one is checked; it then stores the frequency and marks the settings dirty
	 * without sending anything itself.
	 */
	public void showPartyFrequency(){

		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.party_level);
		dialog.setCancelable(true);

		final RadioButton op1 = (RadioButton) dialog.findViewById(R.id.chkfies1);
		final RadioButton op2 = (RadioButton) dialog.findViewById(R.id.chkfies2);
		final RadioButton op3 = (RadioButton) dialog.findViewById(R.id.chkfies3);

		Button save = (Button) dialog.findViewById(R.id.buttonOk);

		save.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				if(op1.isChecked()||op2.isChecked()||op3.isChecked()){
					if(op1.isChecked()){
						Preferences.setPartyFrequency(mPrefs, "1");
					}
					if(op2.isChecked()){
						Preferences.setPartyFrequency(mPrefs, "2");
					}
					if(op3.isChecked()){
						Preferences.setPartyFrequency(mPrefs, "3");
					}

					changed=true;
					dialog.dismiss();
				}
			}
		});

		if(Preferences.getPartyFrequency(mPrefs).equals("1")){
			op1.setChecked(true);
		}
		if(Preferences.getPartyFrequency(mPrefs).equals("2")){
			op2.setChecked(true);
		}
		if(Preferences.getPartyFrequency(mPrefs).equals("3")){
			op3.setChecked(true);
		}

		dialog.show();
	}

	/**
	 * Posts the stored animal as perfil_mio. A reply of "0" shows the error toast, any other reply
	 * broadcasts REFRESH, and network errors show their message.
	 */
	public void sendAnimal(){

		List<NameValuePair> arrayLoveInfo = new ArrayList<NameValuePair>();
		arrayLoveInfo.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
		arrayLoveInfo.add(new BasicNameValuePair("accion","perfil_mio"));
		arrayLoveInfo.add(new BasicNameValuePair("perfil_mio",Preferences.getLoveAnimal(mPrefs)));

		HttpConnection msgAnimal = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR){
					throwInternetError((Exception) msg.obj);
				}else if (msg.what == HttpConnection.DID_SUCCEED){

					String rs=(String) msg.obj;
					if(rs.equals("0")){
						tostada(getString(R.string.msg_error_sending_love));
					}else{
						context.sendBroadcast(new Intent().setAction("com.gartanor.REFRESH"));
					}
				}
			}
		});

		msgAnimal.request(arrayLoveInfo);
	}

	/**
	 * Shows the installed version name with its suffix from checkVersionName. If the package
	 * cannot be found, a placeholder is shown instead. Tapping the image closes the dialog.
	 */
	public void showAbout(){
		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.about);
		dialog.setCancelable(true);
		ImageView ok=(ImageView) dialog.findViewById(R.id.imgabout);

		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionName=checkVersionName(versionName);
			((TextView)dialog.findViewById(R.id.version)).setText("[ version: "+versionName+" ]");
		} catch (PackageManager.NameNotFoundException e) {
			((TextView)dialog.findViewById(R.id.version)).setText("[ version:¿? ]");
		}
		ok.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View v)
			{
				dialog.cancel();
			}

		});

		dialog.show();
	}

	/**
	 * Only an exact match against a listed version string adds its own " ~ name" suffix. Any other
	 * string gets the fallback, so an unlisted "4.0" becomes "4.0 ~ Agua Mineral".
	 */
	public String checkVersionName(String versionName){

		if(versionName.equals("2.1")){
			versionName+=" ~ cañita";
		}else if(versionName.equals("2.1.1")){
			versionName+=" ~ ron-cola";
		}else if(versionName.equals("2.1.2")){
			versionName+=" ~ mojito";
		}else if(versionName.equals("2.1.3")){
			versionName+=" ~ Vodka Daisy";
		}else if(versionName.equals("2.1.4")){
			versionName+=" ~ Caipirinha";
		}else if(versionName.equals("2.1.5")){
			versionName+=" ~ Caipiroska";
		}else if(versionName.equals("2.1.6")){
			versionName+=" ~ Cubalibre";
		}else if(versionName.equals("2.1.7")){
			versionName+=" ~ Leche de Pantera";
		}else if(versionName.equals("3.0.0")){
			versionName+=" ~ Manhattan";
		}else if(versionName.equals("3.0.1")){
			versionName+=" ~ Margarita";
		}else if(versionName.equals("3.0.2")){
			versionName+=" ~ Daiquiri";
		}else if(versionName.equals("3.0.3")){
			versionName+=" ~ Nitiwiki";
		}else if(versionName.equals("3.0.4")){
			versionName+=" ~ Café irlandés";
		}else if(versionName.equals("3.0.5")){
			versionName+=" ~ Bloody Mary";
		}else if(versionName.equals("3.0.6")){
			versionName+=" ~ Black russian";
		}else if(versionName.equals("3.0.7")){
			versionName+=" ~ Bikini";
		}else if(versionName.equals("3.0.8")){
			versionName+=" ~ Erotika";
		}else if(versionName.equals("3.0.9")){
			versionName+=" ~ Piña Colada";
		}else if(versionName.equals("3.0.10")){
			versionName+=" ~ Raspberripolitan";
		}else if(versionName.equals("3.0.11")){
			versionName+=" ~ San Francisco";
		}else if(versionName.equals("3.0.12")){
			versionName+=" ~ Sweet Blood";
		}
		else{
			versionName+=" ~ Agua Mineral";
		}


		return versionName;
	}

	/**
	 * Posts the toast to the UI thread, so it can be called from Handlers and background threads
	 * alike.
	 */
	public void tostada(final String s){
		runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(context, s, Toast.LENGTH_SHORT ).show();
			}
		});
	}

	/**
	 * Shows "Error: " plus the exception message as a toast; nothing is thrown.
	 */
	public void throwInternetError(Exception e){
		tostada("Error: "+e.getMessage());
	}
}
