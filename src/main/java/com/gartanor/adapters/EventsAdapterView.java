/*
 * Builds one row of an events list from an Event, looking up the event's author through
 * FriendManager and filling in the nick, action text, time, avatar and venue logo. If the author
 * isn't found, the constructor returns right after setting the layout and leaves the other widgets
 * unfilled. When the event belongs to the logged-in user, the row becomes clickable and opens a
 * dialog for sharing it. Sharing on Facebook stores the post fields in Preferences and then starts
 * FacebookPostActivity. Sharing on Twitter posts on a background thread whose result comes back
 * through mHandler as a toast shown on the UI thread.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.facebook.FacebookPostActivity;
import com.gartanor.friends.FriendManager;
import com.gartanor.preferences.Preferences;
import com.gartanor.twitter.TwitterApp;
import com.gartanor.types.Event;
import com.gartanor.types.Friend;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

/**
 * Fila individual de eventos
 * 
 * 
 */
class EventsAdapterView extends LinearLayout {
    Context c;

    /**
     * Default shared preferences, read for the own user id, the party level and the Facebook post
     * fields.
     */
    SharedPreferences mPrefs = null;

    public EventsAdapterView(final Context context, final Event evento) {
	super(context);
	c = context;
	mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	this.setOrientation(LinearLayout.HORIZONTAL);

	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	final View view = inflater.inflate(R.layout.event_row, this);
	final FriendManager fManager = new FriendManager(c);
	// Null when FriendManager doesn't know the event's user id, and the row then stops being
	// filled below.
	final Friend amigo = fManager.getFriendById(evento.getIdUsuario());

	final TextView lblNick = (TextView) view.findViewById(R.id.name_user);

	if (amigo != null) {
	    lblNick.setText(amigo.getNick());
	}
	else {
	    // Returning early leaves the share icons, description, time and images at their layout
	    // defaults, and no click listener is set.
	    return;
	}
	final ImageView imFace = (ImageView) view.findViewById(R.id.imFacebook);
	final ImageView more = (ImageView) view.findViewById(R.id.more);

	// Only the user's own events can be shared
	if (amigo.getId().equals(Preferences.getOwnUserId(mPrefs))) {
	    imFace.setVisibility(View.VISIBLE);
	    more.setVisibility(View.VISIBLE);
	    view.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(final View view) {
		    final Dialog dialog = new Dialog(EventsAdapterView.this.getContext(), R.style.Theme_TransparentDlgTest);
		    dialog.setContentView(R.layout.share_on);
		    dialog.setCancelable(true);
		    dialog.setCanceledOnTouchOutside(true);

		    dialog.findViewById(R.id.sharebutton1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
			    // The post content reaches FacebookPostActivity through preferences rather than
			    // the Intent, so it must be stored before the activity starts.
			    Preferences.setFacebookWallPost(mPrefs, evento.getNombreGarito(), c.getString(R.string.gartanor),
				    evento.getAccion(), c.getString(R.string.msg_gartanor_level) + Preferences.getPartyLevel(mPrefs), evento.getUrl());

			    final Intent i = new Intent(c, FacebookPostActivity.class);
			    c.startActivity(i);
			    dialog.cancel();
			}

		    });
		    dialog.findViewById(R.id.sharebutton2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
			    // A new TwitterApp is made on each tap. The login listener and postToTwitter both
			    // read mTwitter, so this field must be set before either of them runs.
			    mTwitter = new TwitterApp(c, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
			    mTwitter.setListener(mTwLoginDialogListener);

			    // With a stored token the status is posted at once. Otherwise authorize starts the
			    // login, and the listener only shows a toast with the outcome, so the user must
			    // tap again to post.
			    if (mTwitter.hasAccessToken()) {
				// The status is the fixed hashtag, then the level label and party level in
				// brackets, then '@' with the venue name and the event action.
				postToTwitter("#gartanor [" + c.getString(R.string.msg_lvl_gartanor) + ": " + Preferences.getPartyLevel(mPrefs)
					+ "] - @" + evento.getNombreGarito() + " " + evento.getAccion());
			    }
			    else
				mTwitter.authorize();
			}
		    });
		    dialog.show();
		}
	    });
	}

	final ScrollingTextView lblPoints = (ScrollingTextView) view.findViewById(R.id.event_description);
	lblPoints.setText(String.valueOf(evento.getAccion()));
	final ImageView user = (ImageView) view.findViewById(R.id.avatar_user);
	// The avatar URL and the cache file name both come from the friend id, so the same id always
	// maps to the same cached file.
	WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_avatar) + amigo.getId(), user, "friend_" + amigo.getId() + ".jpg");

	final ImageView avatar_venue = (ImageView) view.findViewById(R.id.avatar_venue);
	final TextView caduca = (TextView) view.findViewById(R.id.event_date);
	// Keeps the characters at indices 11 to 15 of the date's string form. A string shorter than 16
	// characters makes substring throw.
	caduca.setText(String.valueOf(evento.getFecha()).substring(11, 16));

	final TextView localname = (TextView) view.findViewById(R.id.lbllocalname);

	// For venue id "0", both venue labels are hidden and the icon drawable is shown in place of a
	// downloaded logo.
	if (evento.getIdGarito().equals("0")) {
	    view.findViewById(R.id.hereiam).setVisibility(View.GONE);
	    view.findViewById(R.id.lbllocalname).setVisibility(View.GONE);
	    avatar_venue.setImageResource(R.drawable.icon);
	}
	else {
	    localname.setText(String.valueOf(evento.getNombreGarito()));
	    WallActivity.imageLoader.DisplayImage(c.getString(R.string.url_venue_logo) + evento.getIdGarito(), avatar_venue,
		    "logo_" + evento.getIdGarito() + ".jpg");
	}
    }

    private TwitterApp mTwitter;

    /**
     * Receives the result from postToTwitter, where what 0 means success and any other value means
     * failure, and shows the matching message.
     */
    private final Handler mHandler = new Handler() {
	@Override
	public void handleMessage(final Message msg) {
	    String text = null;

	    if (msg.what == 0) {
		text = c.getString(R.string.msg_post_ok_twitter);
	    }
	    else {
		text = c.getString(R.string.msg_post_error_twitter);
	    }

	    tostada(text);
	}
    };

    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
	@Override
	public void onComplete(final String value) {

	    tostada(c.getString(R.string.msg_connected_as_twitter) + mTwitter.getUsername());
	}

	@Override
	public void onError(final String value) {
	    tostada(c.getString(R.string.msg_not_connected_as_twitter));
	}
    };

    private void postToTwitter(final String review) {
	new Thread() {
	    @Override
	    public void run() {
		int what = 0;
		try {
		    // The network call runs off the UI thread, and any exception from updateStatus counts
		    // as a failure.
		    mTwitter.updateStatus(review);
		} catch (final Exception ex) {
		    what = 1;
		}
		mHandler.sendMessage(mHandler.obtainMessage(what));
	    }
	}.start();
    }

    public void throwInternetError(final Exception e) {
	tostada(c.getString(R.string.msg_cool_internet_error));
    }

    /**
     * Casts the context to Activity so the toast is always shown on the UI thread, whichever
     * thread calls. A context that is not an Activity throws ClassCastException here.
     */
    public void tostada(final String s) {

	((Activity) c).runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Toast.makeText(EventsAdapterView.this.c, s, Toast.LENGTH_SHORT).show();
	    }
	});

    }
}
