/*
 * Shows a friend's profile card in a dialog over this activity, using the friend id passed in the
 * intent extras. showFriendInfo opens the dialog at once with only a progress bar and asks the
 * server for the profile with action ver_fichas. On a successful reply it fills a UserWall from
 * the first JSON object, swaps the progress bar for the profile views, and sets the texts, icons
 * and avatar. From the filled card the user can poke the friend, which sends a second request, or
 * tap the avatar to open a larger photo dialog. Reply handlers are created on the main thread, so
 * they update views and show toasts directly.
 */
package com.gartanor.friends;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.UserWall;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendWallActivity extends Activity {
	/**
	 * Set in onCreate and used by tostada and by the poke toast.
	 */
	Context context = null;

	SharedPreferences mPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		context = this;

		Bundle bundle = this.getIntent().getExtras();

		// Without extras there is no friend id, so the activity closes before anything else is set
		// up.
		if (bundle == null) {
			finish();
			return;
		}

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String friendID = bundle.getString("id");

		showFriendInfo(friendID);

	}

	private void showFriendInfo(final String friendid) {

		// The dialog, not the activity, holds the whole profile layout.
		final Dialog dialog = new Dialog(FriendWallActivity.this,
				R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.friend_wall);
		dialog.setCancelable(true);
		// Loading state: the progress bar is shown and the profile views stay hidden until the
		// reply is parsed.
		dialog.findViewById(R.id.progressbarloading).setVisibility(View.VISIBLE);

		dialog.findViewById(R.id.fotoAmigo).setVisibility(View.GONE);
		dialog.findViewById(R.id.friendname).setVisibility(View.GONE);
		dialog.findViewById(R.id.friend_sentence).setVisibility(View.GONE);

		dialog.findViewById(R.id.localdetails1).setVisibility(View.GONE);
		dialog.findViewById(R.id.localdetails2).setVisibility(View.GONE);
		dialog.findViewById(R.id.localdetails3).setVisibility(View.GONE);
		dialog.findViewById(R.id.image_gender).setVisibility(View.GONE);

		dialog.findViewById(R.id.send_touch).setVisibility(View.GONE);

		// Back or a tap outside the dialog closes it, both while loading and after.
		dialog.setCanceledOnTouchOutside(true);




		// The request authenticates with the stored nick and password and names the friend through
		// id_amigo.
		List<NameValuePair> arrayGetWall = new ArrayList<NameValuePair>();

		arrayGetWall.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayGetWall.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayGetWall.add(new BasicNameValuePair("accion", "ver_fichas"));
		arrayGetWall.add(new BasicNameValuePair("id_amigo", friendid));

		new HttpConnection(new Handler() {

			@SuppressWarnings("unused")
			public void handleMessage(Message msg) {

				if (msg.what == HttpConnection.DID_ERROR) {

					throwInternetError((Exception) msg.obj);

				} else if (msg.what == HttpConnection.DID_SUCCEED) {

					String resultado = (String) msg.obj;

					try {

						JSONArray JSONlocales = new JSONArray(resultado);

						// Only the first object of the reply is read; an empty array throws, and
						// the catch below leaves the dialog in its loading state.
						JSONObject info_global = JSONlocales.getJSONObject(0);

						final UserWall wall = new UserWall();

						wall.setNickName(info_global.getString("nick"));
						wall.setState(info_global.getString("estado"));
						wall.setNightPosition(info_global.getString("posnoche"));
						wall.setID(info_global.getString("id"));
						wall.setLevel(info_global.getString("nivel"));
						wall.setLastVenueVisited(info_global.getString("garito"));
						wall.setDanceLevel(info_global.getString("baile"));
						wall.setNumberFriends(info_global.getString("num_amigos"));
						wall.setNumberFlirts(info_global.getString("num_ligues"));
						wall.setNumberActualFlirts(info_global.getString("ligues_activos"));
						wall.setVenueURL(info_global.getString("urlgarito"));

						wall.setGendre(info_global.getString("sexo"));
						wall.setLatitude(info_global.getString("lat"));
						wall.setLongitude(info_global.getString("long"));
						wall.setPartyHours(info_global.getString("hfiesta"));

						wall.setVenuesVisited(info_global.getString("locales"));
						wall.setCalories(info_global.getString("calorias"));

						// Reverses the loading state set before the request.
						dialog.findViewById(R.id.progressbarloading).setVisibility(View.GONE);

						dialog.findViewById(R.id.fotoAmigo).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.friendname).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.friend_sentence).setVisibility(View.VISIBLE);

						dialog.findViewById(R.id.localdetails1).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.localdetails2).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.localdetails3).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.image_gender).setVisibility(View.VISIBLE);

						dialog.findViewById(R.id.send_touch).setVisibility(View.VISIBLE);

						((ScrollingTextView) dialog.findViewById(R.id.friendname)).setText(wall
								.getNickName());
						((ScrollingTextView) dialog.findViewById(R.id.friend_sentence)).setText(wall
								.getState());

						((TextView) dialog.findViewById(R.id.user_level)).setText(wall.getLevel());
						((TextView) dialog.findViewById(R.id.user_total_friends)).setText(wall
								.getNumberFriends());

						((TextView) dialog.findViewById(R.id.user_party_hours)).setText(wall
								.getPartyHours());
						((TextView) dialog.findViewById(R.id.user_venues_visited)).setText(wall
								.getVenuesVisited());

						((TextView) dialog.findViewById(R.id.user_calories)).setText(wall
								.getCalories());

						((TextView) dialog.findViewById(R.id.lastvenue)).setText(wall
								.getLastVenueVisited());

						((TextView) dialog.findViewById(R.id.user_dance_level)).setText(wall
								.getDanceLevel());

						// "0" picks the boy icon and "1" the girl icon; any other value keeps the
						// layout's default image.
						if (wall.getGendre().equals("0")) {

							((ImageView) dialog.findViewById(R.id.image_gender))
									.setImageResource(R.drawable.stat_icon_boy);
						} else if (wall.getGendre().equals("1")) {

							((ImageView) dialog.findViewById(R.id.image_gender))
									.setImageResource(R.drawable.stat_icon_girl);
						}

						// The URL is the url_avatar string with the id appended; for id "42" the
						// image is cached as "friend_42.jpg".
						WallActivity.imageLoader.DisplayImage(
								getString(R.string.url_avatar) + friendid,
								((ImageView) dialog.findViewById(R.id.fotoAmigo)), "friend_"
										+ friendid + ".jpg");

						// Levels "0" to "3" map to the level0 to level3 drawables; other values
						// leave the icon as laid out.
						if (wall.getDanceLevel().equals("0")) {

							((ImageView) dialog.findViewById(R.id.dancinglevel))
									.setImageResource(R.drawable.level0);

						} else if (wall.getDanceLevel().equals("1")) {

							((ImageView) dialog.findViewById(R.id.dancinglevel))
									.setImageResource(R.drawable.level1);
						} else if (wall.getDanceLevel().equals("2")) {

							((ImageView) dialog.findViewById(R.id.dancinglevel))
									.setImageResource(R.drawable.level2);
						} else if (wall.getDanceLevel().equals("3")) {

							((ImageView) dialog.findViewById(R.id.dancinglevel))
									.setImageResource(R.drawable.level3);
						}

						// toques!

						dialog.findViewById(R.id.send_touch).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// pokear 1 amigo

										List<NameValuePair> arrayPoke = new ArrayList<NameValuePair>();

										arrayPoke.add(new BasicNameValuePair("nick", Preferences
												.getUser(mPrefs)));
										arrayPoke.add(new BasicNameValuePair("password",
												Preferences.getPassword(mPrefs)));
										arrayPoke.add(new BasicNameValuePair("accion", "pokear"));
										// The poke target is the id from the server reply, not the
										// one from the intent.
										arrayPoke.add(new BasicNameValuePair("pokear", wall.getID()));

										new HttpConnection(new Handler() {

											public void handleMessage(Message msg) {

												// On a connection error the dialog stays open; any
												// other reply closes it, and only DID_SUCCEED adds
												// the confirmation toast.
												if (msg.what == HttpConnection.DID_ERROR) {

													throwInternetError((Exception) msg.obj);

												} else {

													dialog.dismiss();

													if (msg.what == HttpConnection.DID_SUCCEED) {

														// Built as the nick, a space, then the
														// msg_friend_poked text; nick "dj1" gives "dj1 "
														// followed by that text.
														tostada(wall.getNickName()
																+ " "
																+ context.getString(
																		R.string.msg_friend_poked));

													}

												}

											};

										}).request(arrayPoke);
									}
								});
						
						
						
						dialog.findViewById(R.id.fotoAmigo).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										
										// MOSTRAR FOTO COMPLETA
										// DE PERFIL
										
										final Dialog photoDialog = new Dialog(FriendWallActivity.this, R.style.Theme_TransparentDlgTest);
										// A second dialog on the same transparent theme shows the
										// avatar at full size.
										photoDialog.setContentView(R.layout.photo_contact);
										photoDialog.setCancelable(true);
										photoDialog.setCanceledOnTouchOutside(true);

										// Tapping the photo closes it, in addition to back and
										// outside taps.
										photoDialog.findViewById(R.id.myqr).setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
											
												photoDialog.dismiss();
											}
										});
										
										// Uses the same URL and cache-name pattern as the card
										// avatar, keyed by the id from the reply.
										WallActivity.imageLoader.DisplayImage(
												getString(R.string.url_avatar) + wall.getID(),
												((ImageView) photoDialog.findViewById(R.id.myqr)),
												"friend_" + wall.getID() + ".jpg");
									
										photoDialog.show();
									}
								});

					} catch (Exception e) {

					}

				}

			};

		}).request(arrayGetWall);

		// Shown straight away, before the reply arrives, so the user sees the loading state.
		dialog.show();

	}

	/**
	 * Runs on the calling thread with the activity context; its callers are handlers bound to the
	 * main thread.
	 */
	public void tostada(final String s) {

		android.widget.Toast toast = android.widget.Toast.makeText(context, s,
				android.widget.Toast.LENGTH_SHORT);

		toast.show();

	}

	/**
	 * The exception's detail is dropped; every connection failure shows the same message.
	 */
	public void throwInternetError(Exception e) {

		tostada(getString(R.string.msg_cool_internet_error));

	}

}
