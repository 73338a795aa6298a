/*
 * Holds the user's friends as both an ordered list and a lookup by id, rebuilt from a JSON array
 * cached in preferences. It also reads phone numbers and email addresses from the device contacts.
 * The constructor loads the cache at once, so getMyFriends and getFriendById reflect it from
 * creation, and each load writes a friend count back to preferences.
 */
package com.gartanor.friends;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.gartanor.preferences.Preferences;
import com.gartanor.types.Friend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendManager {

	private static final String TAG = "FriendManager";
	/**
	 * Keyed by friend id and never cleared, so ids from an earlier load stay findable after a
	 * reload.
	 */
	private Map<String, Friend> map = new HashMap<String, Friend>();
	private SharedPreferences mPrefs;
	Context context;
	ArrayList<Friend> friends = new ArrayList<Friend>();

	public FriendManager(Context context) {
		this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		friends.clear();
		getCacheFriendsVersion();
	}

	/**
	 * Devuelve el amigo de la id indicada.
	 */
	public Friend getFriendById(final String id) {

		// An empty map gives null, the same result as an unknown id.
		return (map.size() == 0) ? null : map.get(id);

	}

	/**
	 * Carga los amigos guardados en caché en las preferencias
	 */
	public void getCacheFriendsVersion() {

		String resultado = Preferences.getCacheFriendsVersion(mPrefs);

		// An empty cache string leaves the list, the map and the stored count untouched.
		if (resultado.length() != 0) {
			try {
				JSONArray friendJSON = new JSONArray(resultado);

				friends.clear();

				for (int i = 0; i < friendJSON.length(); i++) {
					JSONObject amigo = friendJSON.getJSONObject(i);
					Friend friend = new Friend(context);

					friend.setNick(amigo.getString("nick"));
					friend.setPosicion(amigo.getString("posnoche"));
					friend.setId(amigo.getString("id"));
					friend.setEstado(amigo.getString("estado"));
					friend.setNivel(amigo.getString("nivel"));
					friend.setLastVenue(amigo.getString("garito"));
					
					// "here" becomes true only for the exact string "1".
					friend.setIsHere(((amigo.getString("here")).equals("1")));

					// A repeated id replaces the earlier friend in the map, but both entries stay
					// in the list.
					map.put(amigo.getString("id"), friend);
					friends.add(friend);

				}

			} catch (Exception e) {
				// A missing key or bad JSON stops the loop; friends parsed before that point are
				// kept.
				Log.d(TAG, "resultado error "+e.getMessage());
			}

			// Stores the map size minus one: 5 distinct ids give "4", and a cache that fails on
			// its first entry gives "-1".
			Preferences.setNumberFriends(mPrefs, String.valueOf(map.size()-1));

		}

	}

	public ArrayList<Friend> getMyFriends() {
		// The live list is returned, so changes by a caller or by a later load are shared.
		return friends;
		

	}

	public ArrayList<String> getAgenda(){
		
		
		ArrayList<String> emailtotal = new ArrayList<String>();
		
		ContentResolver cr = context.getContentResolver();
	    Cursor cursor =  cr.query( 
	    ContactsContract.Contacts.CONTENT_URI,
	    null,
	    null, 
	    null,
	    null);
	    // Numbers and emails are read only when the contacts table has at least one row.
	    if (cursor.moveToFirst()){
	      // These queries cover all contacts at once, not the current row, so the result is every
	      // phone number followed by every email address.
	      Cursor phones = cr.query(
	      ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	      null,
	      null,
	      null, 
	      null);
	      while (phones.moveToNext())
	      {
	        String number=phones.getString(phones.getColumnIndex(
	        ContactsContract.CommonDataKinds.Phone.NUMBER));
	        emailtotal.add(number);
	      }
	      phones.close();
	 
	      Cursor emails = cr.query(
	      ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	      null,
	      null,
	      null, 
	      null);
	      while (emails.moveToNext())
	      {
	    	  
	        String email =  emails.getString(emails.getColumnIndex(
	        ContactsContract.CommonDataKinds.Email.DATA)); 
	        emailtotal.add(email);
	        
	        

	      }
	      emails.close();
	    }
	    cursor.close();
	    return emailtotal;
		
	}

	

}
