/*
 * Shows the friend requests that other users have sent to the signed-in user. onCreate sets the
 * title and then calls getInvitations. That method posts the stored nick and password with action
 * "verpeticiones" through HttpConnection and waits for the reply on a Handler. The handler turns a
 * JSON array reply into Friend objects and shows them through InvitationsFromFriendsAdapter. When
 * there are no requests, it shows a toast and closes the screen instead.
 */
package com.gartanor.friends;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.adapters.InvitationsFromFriendsAdapter;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Friend;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/*PANTALLA PARA GESTIONAR LAS INVITACIONES DE AMIGAS
 * */
public class InvitationsFromFriends extends ListActivity {
	
	SharedPreferences mPrefs=null;
	InvitationsFromFriendsAdapter invitationAdapter;
	ArrayList<Friend> friendList;
	FriendManager friendmanager = null;
	Context c=null;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.generic_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		TextView titlelistmsg = (TextView) findViewById(R.id.titlelistmsg);
		titlelistmsg.setText(getString(R.string.title_accept_reject_invitations));
		// c must be assigned before getInvitations runs, because both the dialog message and the
		// reply handler call c.getString.
		c=this;
		getInvitations();
	}

	
	/* Llama al servidor y reclama las peticiones de amistad que se le han hecho
	para luego cargarlos en un ListView y que el usuario pueda aprobarlos o rechazarlos.*/
	private void getInvitations() {
		// The dialog cannot be cancelled, and its visibility doubles as a flag: the success branch
		// builds the list only while the dialog is still showing.
		final ProgressDialog dialog = new ProgressDialog(this);
		List<NameValuePair> arrayViewRequests = new ArrayList<NameValuePair>();

		dialog.setMessage(c.getString(R.string.msg_invitations_from_friends));
		dialog.setCancelable(false);
		dialog.show();
			
		// The credentials come from the default shared preferences read in onCreate, and the
		// "accion" value selects the server operation.
		arrayViewRequests.add(new BasicNameValuePair("nick",
				Preferences.getUser(mPrefs)));
		arrayViewRequests.add(new BasicNameValuePair("password",
				Preferences.getPassword(mPrefs)));
		arrayViewRequests.add(new BasicNameValuePair("accion",
				"verpeticiones"));
		
		new HttpConnection(new Handler() {

			public void handleMessage(Message message) {
				// On a transport failure the dialog is closed and a generic toast is shown, but
				// the activity stays open with an empty list.
				if (message.what == HttpConnection.DID_ERROR) {
					dialog.cancel();
					dialog.dismiss();
					throwInternetError((Exception) message.obj);
				}
				// SUCCESSFUL
				else if (message.what == HttpConnection.DID_SUCCEED) {
					String response = (String) message.obj;
					JSONArray JSONArrayInvitations;
					
					// If the dialog is no longer showing, the reply is dropped without parsing.
					if (dialog.isShowing()) {
						ArrayList<Friend> friendinvitationlist = new ArrayList<Friend>();
						JSONObject JSONGuy;
						try {

							// A bare "0" reply means there are no requests: the code shows a
							// toast, closes the dialog and finishes without parsing. Any other
							// text must parse as a JSON array, or the catch below handles it.
							if (response.equals("0")) {														
								tostada(c.getString(R.string.msg_no_invitations));
								dialog.dismiss();
								finish();
								return;
							} 
							
							JSONArrayInvitations = new JSONArray(response);
							
							// Each element needs the string keys id, nick, estado and nivel. One
							// missing key throws, so the catch discards the whole list. The
							// "nivel" value is stored through setPosicion.
							for (int i = 0; i < JSONArrayInvitations.length(); i++) {
								JSONGuy = JSONArrayInvitations
										.getJSONObject(i);
								Friend possibleFriend = new Friend(c);
								possibleFriend.setId(JSONGuy.getString("id"));
								possibleFriend.setNick(JSONGuy
										.getString("nick"));
								possibleFriend.setEstado(JSONGuy.getString("estado"));
								possibleFriend.setPosicion(JSONGuy.getString("nivel"));
								friendinvitationlist.add(possibleFriend);
							}
						} catch (Exception e) {
							// JSON Error
							dialog.dismiss();
							throwInternetError(e);
							return;
						}
						
						// Reconstruir la lista completa de todos los objetivos.
						if (friendinvitationlist.size() > 0) {
							invitationAdapter = new InvitationsFromFriendsAdapter(c,
									friendinvitationlist);
							dialog.dismiss();
							dialog.cancel();
							setListAdapter(invitationAdapter);
						} else {
							tostada(c.getString(R.string.msg_no_invitations));
							dialog.dismiss();
							dialog.cancel();
							finish();
						}

						

					}
				  
					
				}
			}
		}).request(arrayViewRequests);
	}
	
	/**
	 * Builds a short toast on c, so it cannot be used before onCreate assigns c.
	 */
	public void tostada(String msg) {
		Toast.makeText(c,msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The exception is never inspected, so every failure shows the same message.
	 */
	public void throwInternetError(Exception e) {
		tostada(getString(R.string.msg_cool_internet_error));
	}

}
