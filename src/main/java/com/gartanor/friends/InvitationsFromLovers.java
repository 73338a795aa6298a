/*
 * Shows the flirt requests sent to the signed-in user. onCreate sets the title and calls
 * getInvitations. That method posts the stored nick and password with action "verpeticionesligar"
 * and handles the reply on a Handler. A JSON array reply becomes a list of Flirt objects displayed
 * by InvitationsFromLoversAdapter. A reply of "0", either quoted or bare, or an empty array shows
 * a toast and closes the screen.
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

import com.gartanor.adapters.InvitationsFromLoversAdapter;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Flirt;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/* Pantalla de invitaciones de ligar
 * 
 * */
public class InvitationsFromLovers extends ListActivity{
	
	SharedPreferences mPrefs=null;
	InvitationsFromLoversAdapter invitationAdapter;
	ArrayList<Flirt> friendList;
	FriendManager friendmanager = null;
	Context c=null;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.generic_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		TextView titlelistmsg = (TextView) findViewById(R.id.titlelistmsg);
		titlelistmsg.setText(getString(R.string.title_accept_reject_invitations_lovers));
		// c has to be set here first, because getInvitations and its handler read strings through
		// it.
		c=this;
		getInvitations();
	}
	
	/* Llama al servidor y reclama las peticiones de ligar */
	private void getInvitations() {
		// The dialog cannot be cancelled, and whether it is showing decides later whether a
		// successful reply is processed.
		final ProgressDialog dialog = new ProgressDialog(this);
		List<NameValuePair> arrayViewRequests = new ArrayList<NameValuePair>();

		dialog.setMessage(c.getString(R.string.msg_invitations_from_lovers));
		dialog.setCancelable(false);
		dialog.show();
			
		// The request body has three form pairs: the credentials from preferences plus the action
		// name.
		arrayViewRequests.add(new BasicNameValuePair("nick",
				Preferences.getUser(mPrefs)));
		arrayViewRequests.add(new BasicNameValuePair("password",
				Preferences.getPassword(mPrefs)));
		arrayViewRequests.add(new BasicNameValuePair("accion",
				"verpeticionesligar"));
		
		new HttpConnection(new Handler() {

			public void handleMessage(Message message) {
				// On a transport error the dialog is closed and a toast is shown, and the activity
				// remains open.
				if (message.what == HttpConnection.DID_ERROR) {
					dialog.cancel();
					dialog.dismiss();
					throwInternetError((Exception) message.obj);
				}
				// SUCCESSFUL
				else if (message.what == HttpConnection.DID_SUCCEED) {
					String response = (String) message.obj;
					JSONArray JSONArrayInvitations;
					
					// Once the dialog is gone, a late reply is ignored.
					if (dialog.isShowing()) {
						ArrayList<Flirt> friendinvitationlist = new ArrayList<Flirt>();
						JSONObject JSONGuy;
						try {
							// The server may send the zero either as the JSON string "\"0\"" or as
							// a bare 0. Both mean no requests, so each one shows a toast and
							// finishes before any parsing.
							if (response.equals("\"0\"")) {
								tostada(c.getString(R.string.msg_no_invitations));
								finish();
								return;
							}
							if (response.equals("0")) {														
								tostada(c.getString(R.string.msg_no_invitations));
								finish();
								return;
							} 
							
							JSONArrayInvitations = new JSONArray(response);
							
							// Each element must carry the string keys nick, semaforo, qr, mensaje,
							// perfil and id, which are passed to the Flirt constructor in that
							// order. A missing key aborts the whole list through the catch.
							for (int i = 0; i < JSONArrayInvitations.length(); i++) {
								JSONGuy = JSONArrayInvitations.getJSONObject(i);
								Flirt possibleFlirt = new Flirt(JSONGuy.getString("nick"),
														JSONGuy.getString("semaforo"),
														JSONGuy.getString("qr"),
														JSONGuy.getString("mensaje"),
														JSONGuy.getString("perfil"),
														JSONGuy.getString("id"));
								friendinvitationlist.add(possibleFlirt);
							}
						} catch (Exception e) {
							// JSON Error
							dialog.dismiss();
							// A reply that is not a JSON array also ends up here, showing the
							// generic network toast while the screen stays open.
							throwInternetError(e);
							return;
						}
						
						// Reconstruir la lista completa de todos los objetivos.
						if (friendinvitationlist.size() > 0) {
							dialog.dismiss();
							dialog.cancel();
							invitationAdapter = new InvitationsFromLoversAdapter(c,
									friendinvitationlist);
							setListAdapter(invitationAdapter);
						} else {
							dialog.dismiss();
							dialog.cancel();
							tostada(c.getString(R.string.msg_no_invitations));
							finish();
						}
					}
				}
			}
		}).request(arrayViewRequests);
	}
	
	public void tostada(String msg) {
		Toast.makeText(c,msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The passed exception is not used, so all failures produce one fixed message.
	 */
	public void throwInternetError(Exception e) {
		tostada(getString(R.string.msg_cool_internet_error));
	}
}
