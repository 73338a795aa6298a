/*
 * Fills a grid with one cell per friend, showing the avatar, the position text and a marker when
 * the friend is here. Tapping an avatar opens a dialog that starts in a loading state. The dialog
 * then requests the friend's wall from the server through HttpConnection, using the stored nick
 * and password. On success it parses the first JSON object into a UserWall and reveals the filled
 * widgets. From that dialog the user can poke the friend with a second request or open the avatar
 * at full size in another dialog, and results and network errors are reported as toasts through
 * tostada, which needs an Activity context.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Friend;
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

public class FriendGridAdapter extends BaseAdapter {
    private Context c;

    /**
     * Held by reference, not copied. getCount and getView read it on every call, so changes to the
     * list show once the grid redraws.
     */
    ArrayList<Friend> friends = null;

    SharedPreferences mPrefs = null;

    public FriendGridAdapter(final Context context, final ArrayList<Friend> friendlist) {
	c = context;
	friends = friendlist;
	mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public int getCount() {
	return friends.size();
    }

    public Object getItem(final int position) {
	// getItem returns null and getItemId returns 0 for every position, so taps are handled by the
	// avatar listener set in getView rather than through item lookups.
	return null;
    }

    public long getItemId(final int position) {
	return 0;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
	ImageView avatar;

	// A cell is inflated only when there is no recycled view. A recycled cell is rebound to the
	// current position in the else branch and the steps after it.
	if (convertView == null) {
	    final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated with a null root, so the grid supplies the layout params when it adds the cell.
	    convertView = inflater.inflate(R.layout.friend_grid, null);
	    avatar = (ImageView) convertView.findViewById(R.id.grid_avatar);
	    ((TextView) convertView.findViewById(R.id.position)).setText(friends.get(position).getPosicion());
	    WallActivity.imageLoader.DisplayImage(c.getString(R.string.url_avatar) + friends.get(position).getId(), avatar,
		    "friend_" + friends.get(position).getId() + ".jpg");
	}
	else {
	    ((TextView) convertView.findViewById(R.id.position)).setText(friends.get(position).getPosicion());
	    avatar = (ImageView) convertView.findViewById(R.id.grid_avatar);
	}

	// Runs for new and recycled cells alike, which rebinds the avatar to this position's friend.
	WallActivity.imageLoader.DisplayImage(c.getString(R.string.url_avatar) + friends.get(position).getId(), avatar,
		"friend_" + friends.get(position).getId() + ".jpg");

	// Visibility is set in both branches because a recycled cell may still carry the marker state
	// of an earlier friend.
	if (friends.get(position).isHere()) {
	    convertView.findViewById(R.id.here).setVisibility(View.VISIBLE);
	}
	else {
	    convertView.findViewById(R.id.here).setVisibility(View.GONE);
	}
	// A fresh listener replaces the old one on each bind. It captures this call's position, so a
	// recycled cell opens the friend it currently shows.
	avatar.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(final View v) {
		showFriendInfo(friends.get(position).getId());
	    }
	});

	return convertView;
    }

    // Shows a dialog with the friend's wall, loaded from the server
    private void showFriendInfo(final String friendid) {
	// The dialog shows a progress bar and title at first, and the detail widgets stay hidden until
	// the wall response has been parsed.
	final Dialog dialog = new Dialog(c, R.style.Theme_TransparentDlgTest);
	dialog.setContentView(R.layout.friend_wall);
	dialog.setCancelable(true);
	((TextView) dialog.findViewById(R.id.titlepodium)).setText(c.getString(R.string.msg_loading_friend_wall));
	dialog.findViewById(R.id.progressbarloading).setVisibility(View.VISIBLE);

	dialog.findViewById(R.id.fotoAmigo).setVisibility(View.GONE);
	dialog.findViewById(R.id.friendname).setVisibility(View.GONE);
	dialog.findViewById(R.id.friend_sentence).setVisibility(View.GONE);
	dialog.findViewById(R.id.localdetails1).setVisibility(View.GONE);
	dialog.findViewById(R.id.localdetails2).setVisibility(View.GONE);
	dialog.findViewById(R.id.localdetails3).setVisibility(View.GONE);
	dialog.findViewById(R.id.image_gender).setVisibility(View.GONE);
	dialog.findViewById(R.id.send_touch).setVisibility(View.GONE);

	dialog.setCanceledOnTouchOutside(true);

	// The request carries the stored credentials, the ver_fichas action and the friend id.
	final List<NameValuePair> arrayGetWall = new ArrayList<NameValuePair>();
	arrayGetWall.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
	arrayGetWall.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
	arrayGetWall.add(new BasicNameValuePair("accion", "ver_fichas"));
	arrayGetWall.add(new BasicNameValuePair("id_amigo", friendid));

	// The callback handles only DID_ERROR and DID_SUCCEED and ignores every other message type.
	final HttpConnection connection = new HttpConnection(new Handler() {
	    @Override
	    public void handleMessage(final Message message) {
		if (message.what == HttpConnection.DID_ERROR) {
		    throwInternetError((Exception) message.obj);
		}
		else if (message.what == HttpConnection.DID_SUCCEED) {
		    final String result = (String) message.obj;
		    try {
			final JSONArray jArray = new JSONArray(result);
			// Only the first array element is read, and every listed key must be present.
			// getString throws on an absent key, which stops the parsing and leaves the dialog in
			// its loading state.
			final JSONObject info_global = jArray.getJSONObject(0);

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

			// The widgets hidden before the request are shown again only after every field has
			// been parsed.
			dialog.findViewById(R.id.progressbarloading).setVisibility(View.GONE);
			dialog.findViewById(R.id.fotoAmigo).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.friendname).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.friend_sentence).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.localdetails1).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.localdetails2).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.localdetails3).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.image_gender).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.send_touch).setVisibility(View.VISIBLE);

			((TextView) dialog.findViewById(R.id.titlepodium)).setText(c.getString(R.string.title_friend_wall));

			((ScrollingTextView) dialog.findViewById(R.id.friendname)).setText(wall.getNickName());
			((ScrollingTextView) dialog.findViewById(R.id.friend_sentence)).setText(wall.getState());

			((TextView) dialog.findViewById(R.id.user_level)).setText(wall.getLevel());
			((TextView) dialog.findViewById(R.id.user_total_friends)).setText(wall.getNumberFriends());
			((TextView) dialog.findViewById(R.id.user_party_hours)).setText(wall.getPartyHours());
			((TextView) dialog.findViewById(R.id.user_venues_visited)).setText(wall.getVenuesVisited());
			((TextView) dialog.findViewById(R.id.user_calories)).setText(wall.getCalories());
			((TextView) dialog.findViewById(R.id.lastvenue)).setText(wall.getLastVenueVisited());
			((TextView) dialog.findViewById(R.id.user_dance_level)).setText(wall.getDanceLevel());

			// Gender "0" picks the boy icon and "1" the girl icon. Any other value leaves the
			// layout's default image.
			if (wall.getGendre().equals("0")) {
			    ((ImageView) dialog.findViewById(R.id.image_gender)).setImageResource(R.drawable.stat_icon_boy);
			}
			else if (wall.getGendre().equals("1")) {
			    ((ImageView) dialog.findViewById(R.id.image_gender)).setImageResource(R.drawable.stat_icon_girl);
			}

			WallActivity.imageLoader.DisplayImage(c.getString(R.string.url_avatar) + friendid, (ImageView) dialog.findViewById(R.id.fotoAmigo),
				"friend_" + friendid + ".jpg");

			// Dance levels "0" to "3" map to the level0 to level3 drawables, and any other value
			// leaves the default image.
			if (wall.getDanceLevel().equals("0")) {
			    ((ImageView) dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level0);
			}
			else if (wall.getDanceLevel().equals("1")) {
			    ((ImageView) dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level1);
			}
			else if (wall.getDanceLevel().equals("2")) {
			    ((ImageView) dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level2);
			}
			else if (wall.getDanceLevel().equals("3")) {
			    ((ImageView) dialog.findViewById(R.id.dancinglevel)).setImageResource(R.drawable.level3);
			}

			// The poke listener is attached only after a successful load, because it needs
			// wall.getID() and the parsed nick.
			dialog.findViewById(R.id.send_touch).setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(final View v) {
				final List<NameValuePair> arrayPoke = new ArrayList<NameValuePair>();

				arrayPoke.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
				arrayPoke.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
				arrayPoke.add(new BasicNameValuePair("accion", "pokear"));
				arrayPoke.add(new BasicNameValuePair("pokear", wall.getID()));

				final HttpConnection connection = new HttpConnection(new Handler() {
				    @Override
				    public void handleMessage(final Message message) {
					if (message.what == HttpConnection.DID_ERROR) {
					    throwInternetError((Exception) message.obj);
					}
					else {
					    // Any message that isn't an error closes the wall dialog, but the
					    // confirmation toast appears only for DID_SUCCEED.
					    dialog.dismiss();
					    if (message.what == HttpConnection.DID_SUCCEED) {
						tostada(wall.getNickName() + " " + c.getString(R.string.msg_friend_poked));
					    }
					}
				    }

				});

				connection.request(arrayPoke);
			    }
			});

			dialog.findViewById(R.id.fotoAmigo).setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(final View view) {
				// This inner dialog shadows the wall dialog. It shows the avatar at full size in
				// the myqr view, using the same cache file name as the grid cell.
				final Dialog dialog = new Dialog(c, R.style.Theme_TransparentDlgTest);
				dialog.setContentView(R.layout.photo_contact);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				WallActivity.imageLoader.DisplayImage(c.getString(R.string.url_avatar) + wall.getID(), (ImageView) dialog.findViewById(R.id.myqr),
					"friend_" + wall.getID() + ".jpg");
				dialog.show();
			    }
			});

		    } catch (final Exception e) {

		    }
		}
	    }
	});

	// The request starts before show() is called, and its result arrives through the handler
	// above.
	connection.request(arrayGetWall);

	dialog.show();

    }

    public void throwInternetError(final Exception e) {
	// The exception argument is not read, so every network error gives the same toast.
	tostada(c.getString(R.string.msg_cool_internet_error));
    }

    public void tostada(final String s) {
	((Activity) c).runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	    }
	});

    }
}
