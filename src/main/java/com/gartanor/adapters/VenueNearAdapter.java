/*
 * Builds the rows of a list of nearby venues, each showing a name and a star image, and turns a
 * tap on a row into a check-in request. getView creates a fresh inner row view per position, and
 * the row's constructor inflates the layout, binds the name and stars, and attaches a highlight
 * touch listener and a confirming click listener. On confirmation the stored credentials and the
 * venue's QR value go through HttpConnection, whose handler parses the JSON reply, shows toasts,
 * saves the last venue in preferences and may dismiss ProfileTab.dialognearvenues. The context
 * must be an Activity, because toasts are posted through runOnUiThread.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Venue;
import com.gartanor.wall.ProfileTab;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueNearAdapter extends BaseAdapter {
	
	private Context context;	
	private List<Venue> venueList;
	/**
	 * Every row's constructor sets this from its own context, and the check-in callback reads it
	 * later. All rows share this one field, so it holds the preferences of the most recently built
	 * row.
	 */
	private SharedPreferences mPrefs = null;
	

	/*********** Set Data Source ***********/
	public VenueNearAdapter( Context c, List<Venue> venues ) {
		/*********** Take passed values ***********/
		context = c;
		venueList = venues;
	}
	

	public int getCount() {
		// A null list counts as empty, so getItem and getView are never reached for it.
		return venueList == null ? 0 : venueList.size();
	}
	 
	public Object getItem(int position) {
		return venueList.get(position);
	}
	 
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with a venue when the list changes.
		return position;
	}
	 
	public View getView(int position, View convertView, ViewGroup parent) {
	    // convertView is ignored, so every call inflates a new row and scrolling never reuses
	    // rows.
	    Venue venue = venueList.get(position);
	    return new VenueNearAdapterView(context, venue);
	}
	
    // Get images
    public int getLemon(String stars) {
      // Starts at the five-star image, which stays for null or any text other than an exact "0" to
      // "5". For example, "3" gives stars3, while "7" or " 3" gives stars5.
      int res = R.drawable.stars5;
     if (stars != null) {
       if (stars.equals("0")) {
         res = R.drawable.stars0;
       } else if (stars.equals("1")) {
         res = R.drawable.stars1;
       } else if (stars.equals("2")) {
         res = R.drawable.stars2;
       } else if (stars.equals("3")) {
         res = R.drawable.stars3;
       } else if (stars.equals("4")) {
         res = R.drawable.stars4;
       } else if (stars.equals("5")) {
         res = R.drawable.stars5;
       }
     }
     return res;
   }
    
    public void throwInternetError(Exception exception) {
        // The exception is not shown; the user only sees a fixed localized message.
        tostada(context.getString(R.string.msg_cool_internet_error));
    }
        
    /**
     * Casts context to Activity, so an adapter built with any other Context throws
     * ClassCastException here. Posting through runOnUiThread lets network callbacks on any thread
     * show the toast.
     */
    public void tostada(final String s) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
        });
    }
	    
	    class VenueNearAdapterView extends LinearLayout {
	    	/**
	    	 * Shadows the adapter's context with the one passed to this row.
	    	 */
	    	Context context;
	    	public VenueNearAdapterView(final Context c, final Venue venue) {
	            super(c);
	            context = c;
	            setOrientation(LinearLayout.HORIZONTAL);	            	            
	            // Overwrites the shared outer mPrefs field, which the check-in callback reads when
	            // the reply arrives.
	            mPrefs = PreferenceManager.getDefaultSharedPreferences(c);	            
	            	            
	            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // With this as root, the row layout is attached to this view and inflate returns
	            // this view itself, so the listeners below act on the whole row.
	            final View view = inflater.inflate(R.layout.venue_near_row, this);
	            
	            // on Touch row, change focus color
	            view.setOnTouchListener(new OnTouchListener() {
	                    @Override
	                    public boolean onTouch(View v, MotionEvent event) {
	                            // A press paints the row yellow. Any other action, including move,
	                            // up and cancel, restores the shadow background.
	                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                                    view.setBackgroundColor(Color.YELLOW);     
	                            } else  {
		                                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shadow));
	                            }
	                            // Returning false leaves the event unconsumed, so the click
	                            // listener still fires on release.
	                            return false;
	                    }
	            });
	            
	            view.setOnClickListener(new OnClickListener() 
	            {
	                public void onClick(View v) 
	                { 
	                    AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(c);
	                    // The question is the localized prompt, a space, the venue name and a
	                    // question mark.
	                    alertbox.setMessage(c.getString(R.string.msg_question_venue_are_in) + " " + venue.getVenueName() + "?");
	                    alertbox.setPositiveButton("Si", 
	                        new DialogInterface.OnClickListener() 
	                        { 
	                            public void onClick(DialogInterface arg0, int arg1) 
	                            { 
	                                // The dialog is indeterminate and not cancelable, so the user
	                                // waits until the handler dismisses it on error or success.
	                                final ProgressDialog pd = ProgressDialog.show(c, "", c.getString(R.string.msg_performing_checkin), true, false);
	        	                    
	        	                
	        	                // Perform checkin
	        	                List<NameValuePair> arrayReject = new ArrayList<NameValuePair>();
	        	                // Credentials come from the shared preferences, and the venue's QR
	        	                // value tells the request where the check-in happens.
	        	                arrayReject.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
	        	                arrayReject.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
	        	                arrayReject.add(new BasicNameValuePair("accion", "checkin_android"));
	        	                arrayReject.add(new BasicNameValuePair("qr", venue.getQR() ));

	        	                pd.show();	                
	        	                // The Handler is created inside a dialog click on the main thread,
	        	                // so handleMessage runs there and can touch dialogs directly.
	        	                // Messages with any other what value are ignored and leave the
	        	                // progress dialog showing.
	        	                new HttpConnection(new Handler() {
	        	                        @Override
	        	                        public void handleMessage(Message message) {
	        	                                if (message.what == HttpConnection.DID_ERROR) {
	        	                                	pd.dismiss();
	        	                                	throwInternetError((Exception) message.obj);	
	        	                                } else if (message.what == HttpConnection.DID_SUCCEED) {
	        	                                        String response = (String) message.obj;
	        	
	        	                                        pd.dismiss();
	        	                                        try {
        	                                                JSONObject scan = new JSONObject(response);
        	                                                // An "ok" key wins over "on", so a reply with both
        	                                                // takes this branch. Codes 0 and 2 show an error, 3
        	                                                // closes the nearby-venues dialog silently, 4
        	                                                // reports the distance, and 5 reports the speed and
        	                                                // closes the dialog. Any other code does nothing.
        	                                                if (scan.has("ok")) {
        	                                                  // check-in result code
        	                                                  if (scan.getString("ok").equals("0") || scan.getString("ok").equals("2")) {
        	                                                    tostada(c.getString(R.string.msg_error_checkin));
        	                                                  } else if (scan.getString("ok").equals("3")) { 
        	                                              	
  	                                                  			if (ProfileTab.dialognearvenues != null) ProfileTab.dialognearvenues.dismiss();
  	                                                  			
        	                                                  } else if (scan.getString("ok").equals("4")) {
        	                                                    tostada(c.getString(R.string.msg_usr_checkin_far_away));
        	                                                  } else if (scan.getString("ok").equals("5")) {
        	                                                	  tostada(c.getString(R.string.msg_usr_check_in_fast));
        	                                                	  
        	                                                	  if (ProfileTab.dialognearvenues != null) ProfileTab.dialognearvenues.dismiss();
        	                                                  }
        	                                                } else if (scan.has("on")) {        	                                                  	
        	                                                    // An id of "0" stores a fixed placeholder venue with
        	                                                    // zero values and leaves the dialog open. Otherwise
        	                                                    // getString throws JSONException for any missing
        	                                                    // field, which skips the remaining steps but keeps
        	                                                    // earlier effects. For example, a missing
        	                                                    // nombre_garito still leaves the toast, broadcast
        	                                                    // and saved venue id in place.
        	                                                    if (scan.getString("id_garito").equals("0")) {
        	                                                    	// save in preferences new action, street
        	                                                    	Preferences.setLastVenue(mPrefs, "Zona fuera de gartanor", "0", "0", "0", "0", "http://www.venues.example/engine/local/street.jpg", "0");
        	                                                    	
        	                                                    } else {
        	                                                      // message welcome to venue
        	                                                      tostada(c.getString(R.string.msg_user_in_venue) + " " + venue.getVenueName());
        	                                                    		                                                    		
        	                                                      // send broadcast inform party and get all boxes information
        	                                                      c.sendBroadcast(new Intent("com.gartanor.PARTYSTART" ));
   	                                                      
        	                                                      // save in preferences new action, venue id
        	                                                      Preferences.setLastVenueID(mPrefs, scan.getString("id_garito"));
        	                                                      // save in preferences new action, venue name
        	                                                      Preferences.setLastVenue(mPrefs, scan.getString("nombre_garito"), scan.getString("chicos"), 
        	                                                    		  scan.getString("chicas"), scan.getString("estrellas"), 
        	                                                    		  scan.getString("posicion_garito"), 
        	                                                    		  scan.getString("url"), scan.getString("baile"));
        	                                                      
   	                                                    		  // The dialog closes only after both preference
   	                                                    		  // writes have succeeded.
   	                                                    		  if (ProfileTab.dialognearvenues != null) ProfileTab.dialognearvenues.dismiss();

        	                                                    }        
        	                                                
  	                                                
        	                                                } else {        	                                                	
        	                                                	// A reply with neither key stores the fixed no-party
        	                                                	// placeholder without any toast and leaves the
        	                                                	// nearby-venues dialog open.
        	                                                	Preferences.setLastVenue(mPrefs, "noParty", "0", "0", "0", "0", "http://www.venues.example/engine/local/noparty.jpg", "0");
        	                                                }
        	                                              } catch (JSONException e) {
        	                                                  // Malformed JSON or a missing field is only logged.
        	                                                  // The progress dialog was already dismissed before
        	                                                  // parsing, so the user sees no message.
        	                                                  e.printStackTrace();
        	                                              }
	        	                                }
	        	                        }
	        	                }).request(arrayReject);	                                                        	                                
	                            }
	                            
	                        }); 
	                    
	                    // Cancel only closes the confirmation, and no request is sent.
	                    alertbox.setNegativeButton(c.getString(R.string.cancel),
	                            new DialogInterface.OnClickListener() 
	                            { 
	                                public void onClick(DialogInterface arg0, int arg1) 
	                                { 
	                                	
	                                    // Do Nothing
	
	                                } }); 
	
	                    alertbox.show(); 
	 
	                } 
			}); 	            	            
	            
	            
	            TextView txtName = (TextView) view.findViewById(R.id.lblName);
	            ImageView ivStars = (ImageView) view.findViewById(R.id.venue_stars);
	            
	            txtName.setText(venue.getVenueName());
	            // Maps the venue's stars text to a drawable through getLemon, which falls back to
	            // five stars.
	            ivStars.setImageResource(getLemon(venue.getStars()));

	    	}

	    };
	
}
