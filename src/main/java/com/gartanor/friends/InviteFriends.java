/*
 * Opens a list of contacts who are already registered, so the user can send them friend requests.
 * The source depends on a stored request type. "agenda" runs an AsyncTask that reads the address
 * book through FriendManager.getAgenda off the UI thread, then posts every entry as one
 * comma-joined string with action "regtelemail". "facebook" posts the id list passed in the Intent
 * extra "ids" with action "fb_registrados". Both replies are JSON arrays parsed into Friend
 * objects and shown through InviteFriendsAdapter, and any other type closes the screen at once.
 */
package com.gartanor.friends;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Friend;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*CLASE: Solicitar amigos por medio de la agenda
 * con esta clase se solicita a tu red social ser amigo de todos tus contactos que ya estan en la red.
 * Para eso necesitas enviar la cadena completa de emails de toda la agenda
 * */
public class InviteFriends extends ListActivity {

	InviteFriendsAdapter invitationAdapter;
	ListView listView;
	FriendManager friendmanager = null;
	String fbidlist="";
	ArrayList<Friend> friendList;
	Context c=null;
	
	String fbfriends="";
	
	SharedPreferences mPrefs=null;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Only the facebook path uses the "ids" extra. With no extras, fbidlist stays "" and is
		// sent as is.
		Bundle b=this.getIntent().getExtras();
    	if (b!=null) {
    		fbidlist=b.getString("ids");
    	}
		
		setContentView(R.layout.generic_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		TextView title=(TextView)findViewById(R.id.titlelistmsg);
		title.setText(getString(R.string.title_friends_invitations));
		c=this;
		mPrefs=PreferenceManager.getDefaultSharedPreferences(c);


		
		// Any value other than "agenda" or "facebook", including "", finishes the activity and
		// returns before the type is reset.
		if (Preferences.getFriendRequestType(mPrefs).equals("agenda")) {
			new getInvitationsFromAgenda().execute();
		}
		
		else if(Preferences.getFriendRequestType(mPrefs).equals("facebook")) {
			getInvitationsFacebook();
		}			
		
		else {
			finish();
			return;
		}
		// The type is cleared right after the request starts, not when it ends, so the next launch
		// needs the type stored again.
		Preferences.setFriendRequestType(mPrefs,"");
	}
	
	public void tostada(String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	/* A esta peticion se le envian los mails */
	private class getInvitationsFromAgenda extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog is built from c when the task object is constructed, so the task must be
		 * created after onCreate assigns c, as it is.
		 */
		private final ProgressDialog dialog = new ProgressDialog(c);
		ArrayList<Friend> amigos = new ArrayList<Friend>();
		ArrayList<String> agenda = new ArrayList<String>();

		
		// can use UI thread here
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.msg_search_friend_invitation_list));
			// Unlike the facebook path, this dialog can be cancelled. If the user backs out while
			// the address book is being read, onPostExecute finds the dialog hidden and sends
			// nothing.
			dialog.setCancelable(true);
			dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final String... args) {
			// Runs on the worker thread and only writes agenda. AsyncTask runs onPostExecute on
			// the UI thread after this returns, so the read there sees the result.
			friendmanager = new FriendManager(c);
			agenda = friendmanager.getAgenda();

			return null;
		}


		protected void onPostExecute(Void result) {
			// can use UI thread here

			if (dialog.isShowing()) {
			/* Enviamos la cadena de emails de toda la agenda */
				List<NameValuePair> arrayNewCandidates = new ArrayList<NameValuePair>();
			
				arrayNewCandidates.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
				arrayNewCandidates.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));				
				/* Esta es la accion que debemos llamar */
				arrayNewCandidates.add(new BasicNameValuePair("accion","regtelemail"));
				// Every entry is followed by a comma. For example, entries "a@x" and "b@y" give
				// "a@x,b@y,", and an empty address book sends "".
				String maillist="";
				for (int i=0;	i<agenda.size();i++) 
				maillist+=agenda.get(i)+",";
				
				arrayNewCandidates.add(new BasicNameValuePair("regtelemail", maillist));		
				
				/* Cuando volvemos del sevidor entonces obtendremos una lista de todas las personas
				 * que ya estan registradas en gartanor. */
				new HttpConnection(new Handler() {
					public void handleMessage(Message message) {
						// These are two separate ifs rather than else-if, but only one can match
						// because what holds a single value.
						if (message.what == HttpConnection.DID_ERROR) {
							dialog.dismiss();
							tostada(getString(R.string.msg_cool_internet_error));
							finish();
						}
						if (message.what == HttpConnection.DID_SUCCEED) {
							String response = (String) message.obj;
							JSONArray respuesta;
							/* Cuando no tenemos ninguna respuesta o nuestros mail 
							* no son reconocidos*/
							if(response.equals("0")||response.length()==0) {
								dialog.dismiss();
								dialog.cancel();
								tostada(getString(R.string.msg_no_new_friends_on_server));
								finish();								
								return;
							}
							try {
								// The dialog is closed only once the reply parses as an array. If
								// parsing fails, amigos stays empty and the else branch below
								// shows a toast and finishes.
								respuesta = new JSONArray(response);
								dialog.dismiss();
								dialog.cancel();
								// Each element needs nick, id, estado and nivel. A missing key
								// stops the loop, but the friends added before it are kept and
								// still listed.
								for (int i=0;i<respuesta.length();i++) {
									JSONObject nv = respuesta.getJSONObject(i);
									Friend f=new Friend(c);
									f.setNick(nv.getString("nick"));
									f.setId(nv.getString("id"));
									f.setEstado(nv.getString("estado"));
									f.setNivel(nv.getString("nivel"));
									amigos.add(f);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// amigos belongs to this task instance, so it starts empty on every
							// run.
							if (!amigos.isEmpty()) {
								invitationAdapter=new InviteFriendsAdapter(c,amigos);
								setListAdapter(invitationAdapter);
							} else {																
								tostada(getString(R.string.msg_no_new_friends_on_server));
								finish();
							}
						}
					}
				}).request(arrayNewCandidates);
			}
		}
	}
	


	/**
	 * The request is sent directly from the UI thread setup, with no background step, because the
	 * id list arrived with the Intent.
	 */
	private void getInvitationsFacebook() {
		
		final ArrayList<Friend> friends = new ArrayList<Friend>();
		
		final ProgressDialog dialog=new ProgressDialog(c);	
		List<NameValuePair> arrayNewCandidates = new ArrayList<NameValuePair>();
		arrayNewCandidates.add(new BasicNameValuePair("nick",Preferences.getUser(mPrefs)));
		arrayNewCandidates.add(new BasicNameValuePair("password",Preferences.getPassword(mPrefs)));
		arrayNewCandidates.add(new BasicNameValuePair("accion","fb_registrados"));
		arrayNewCandidates.add(new BasicNameValuePair("reg_fbs",fbidlist));
				
		dialog.setMessage(getString(R.string.msg_search_friend_invitation_list));
		dialog.setCancelable(false);
		dialog.show();
			
		new HttpConnection(new Handler() {

			public void handleMessage(Message message) {				
				if (message.what == HttpConnection.DID_ERROR) {
					dialog.dismiss();
					tostada(getString(R.string.msg_cool_internet_error));
					finish();
				}
				// SUCCESSFUL
				if (message.what == HttpConnection.DID_SUCCEED) {
					String response = (String) message.obj;

					/* Elaboramos la respuesta completa */
					if(response.length()==0||response.equals("0")) {
						tostada(getString(R.string.msg_error_no_fb));
						dialog.cancel();
						dialog.dismiss();
						finish();
					} else {
						try {
							JSONArray friendsJSON = new JSONArray(response);
							for (int i = 0; i < friendsJSON.length(); i++) {
								JSONObject friendJSON = friendsJSON
										.getJSONObject(i);
								Friend friend = new Friend(c);
								friend.setNick(friendJSON.getString("nick"));
								friend.setId(friendJSON.getString("id"));
								friend.setEstado(friendJSON.getString("estado"));
								friend.setNivel(friendJSON.getString("nivel"));
								friend.getAvatar();
								friends.add(friend);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Reconstruir la lista completa de todos los objetivos.
						if (dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
							if (friends != null) {
								if (friends.size() > 0) {
								invitationAdapter = new InviteFriendsAdapter(
										c, friends);
								setListAdapter(invitationAdapter);
								}
							} else {
								tostada(getString(R.string.msg_no_new_friends_on_server));
								finish();
							}
						}
					}
					
				}
			}
		}).request(arrayNewCandidates);
		
	}
	

}
