/*
 * Builds one row of the invite list. It inflates invite_friends_row into this horizontal
 * LinearLayout, fills in the nick, loads the avatar through the shared WallActivity.imageLoader
 * and wires up the invite button. Pressing the button posts the stored credentials with action
 * "addfriends" and the friend's id. A "0" reply shows an error toast naming the friend, and any
 * other reply confirms the invite and hides the button. The row keeps the Friend it was built for,
 * and the click handler reads it.
 */
package com.gartanor.friends;

import android.content.Context;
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

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Friend;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/* VISTA DE CADA UNO DE LOS ELEMENTOS DE INVITACIONES AMIGOS
 * */
class InviteFriendsAdapterView extends LinearLayout {

	Context c;
	Friend amigo;
	ImageView avatar;
	SharedPreferences mPrefs;

	public InviteFriendsAdapterView(final Context context,
			final Friend amigo) {
		super(context);

		c = context;
		this.amigo = amigo;
		
		setOrientation(HORIZONTAL);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the row layout to this view. The returned view
		// is this LinearLayout, and findViewById searches the inflated children.
		final View view = inflater.inflate(R.layout.invite_friends_row, this);
		
		/* Rellenamos la linea con el nick que aparece en el perfil y la img*/
		TextView lblNick = (TextView) view.findViewById(R.id.contact_name);
		lblNick.setText(amigo.getNick());
		
		avatar = (ImageView)view.findViewById(R.id.imgPicture);
		// The image URL is the url_avatar string followed by the friend id. The third argument
		// gives a per-friend file name of the form "friend_<id>.jpg".
		WallActivity.imageLoader.DisplayImage(c.getString(R.string.url_avatar)+amigo.getId(), avatar,
				"friend_"+amigo.getId()+".jpg");
		

		
		/* comportamiento para el boton de invitar al contacto */
		view.findViewById(R.id.invitecontact).setOnClickListener(
				new View.OnClickListener() {
					// v is the clicked invite button. It is captured so the reply handler can hide
					// it.
					public void onClick(final View v) {
						
						List<NameValuePair> arrayAcceptFriend = new ArrayList<NameValuePair>();						
						arrayAcceptFriend.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
						arrayAcceptFriend.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
						/* le enviamos la accion de agregar amigos */
						arrayAcceptFriend.add(new BasicNameValuePair("accion","addfriends"));
						// Only a single id is sent per click, under the key "idfriends".
						arrayAcceptFriend.add(new BasicNameValuePair("idfriends",amigo.getId()));
											
						new HttpConnection(new Handler() {
							public void handleMessage(Message message) {
								if (message.what == HttpConnection.DID_ERROR) {
									throwInternetError((Exception) message.obj);
								} else if (message.what == HttpConnection.DID_SUCCEED) {
									String response = (String) message.obj;
									// Only an exact "0" counts as a refusal, and any other text is
									// treated as success.
									if(response.equals("0")) {
										tostada(c.getString(R.string.msg_error_accept_friend_1)+" "+amigo.getNick()+c.getString(R.string.msg_error_accept_friend_2));
									}
									else {
										tostada("¡ "+amigo.getNick()+" "+c.getString(R.string.msg_friend_invited));
										// GONE removes the button from the layout, so this row
										// cannot send the same request again.
										v.setVisibility(View.GONE);
									}
								}
							}
						}).request(arrayAcceptFriend);	
					}
				});
	}
	
	/**
	 * The exception is ignored, so every transport error shows the same toast.
	 */
	public void throwInternetError(Exception e) {
		tostada(c.getString(R.string.msg_cool_internet_error));
	}



	/**
	 * getContext() returns the context passed to the constructor, which is the same one stored in
	 * c.
	 */
	public void tostada(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
