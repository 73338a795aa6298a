/*
 * Builds one horizontal row for a pending friend invitation, showing the sender's nick and avatar
 * with accept and reject buttons. Accepting posts the stored user and password with action
 * addfriends and the friend's id through HttpConnection. Rejecting first asks for confirmation in
 * an AlertDialog, then posts action denegarpeticiones. Replies arrive as Handler messages:
 * DID_ERROR shows a generic internet-error toast, and DID_SUCCEED shows a result toast and may
 * hide both buttons. The context passed in must be an Activity, because tostada casts it to post
 * toasts with runOnUiThread.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * The inflated row layout becomes this LinearLayout's own children, so the class is both the
 * container and the row.
 */
class AcceptRejectAdapterView extends LinearLayout{

	/**
	 * Default shared preferences, read on every button press to supply the user and password sent
	 * with each request.
	 */
	SharedPreferences mPrefs = null;

	/**
	 * Used for strings, the confirmation dialog and toasts, and cast to Activity in tostada.
	 */
	Context c;
	
	public AcceptRejectAdapterView(Context context,final Friend amigo) {
	    super(context);
		
	    setOrientation(HORIZONTAL);
		this.c = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    
	    // Passing this as the root attaches the layout to this view and returns it, so the click
	    // callbacks below look up the buttons through view.
	    final View view = layoutInflater.inflate(R.layout.invitation_from_friend_row, this);
	    
	    TextView lblNick = (TextView) view.findViewById(R.id.lblName);
	    lblNick.setText(amigo.getNick());
	    
	    ImageView avatar = (ImageView) view.findViewById(R.id.imgPicture);
		
		// The avatar URL is url_avatar followed by the id, and the cache name is built from the
		// same id, so id 42 gives friend_42.jpg. The static WallActivity.imageLoader must already
		// exist when a row is built.
		WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_avatar)+amigo.getId(), avatar, "friend_"+amigo.getId()+".jpg");
		
		view.findViewById(R.id.acceptInvitation).setOnClickListener(new OnClickListener() {
            
            public void onClick(View viewbutton) {
            	
            	List<NameValuePair> arrayAccept = new ArrayList<NameValuePair>();
        		
    			arrayAccept.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
    			arrayAccept.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
    			arrayAccept.add(new BasicNameValuePair("accion", "addfriends"));
    			arrayAccept.add(new BasicNameValuePair("idfriends", amigo.getId()));
    			
    			// A Handler made inside onClick binds to the UI thread's looper, so handleMessage
    			// runs there when HttpConnection reports back.
    			HttpConnection acceptFriend = new HttpConnection(new Handler(){
    	            @Override
    	            public void handleMessage(Message message) 
    	            {
    	                // Check the result set or error message
    	                if(message.what==HttpConnection.DID_ERROR){
    	                	throwInternetError((Exception)message.obj);
    	                }else if(message.what==HttpConnection.DID_SUCCEED){
    	                	String res = (String)message.obj;
    	                	// The server body "0" means the accept failed, and any other text, for
    	                	// example "1", counts as success.
    	                	if(res.equals("0")){
    	                		tostada(c.getString(R.string.msg_error_accept_friend_1)+amigo.getNick()+c.getString(R.string.msg_error_accept_friend_2));
    	                	}else{
    	                		tostada(amigo.getNick()+c.getString(R.string.msg_ok_accept_friend));
    	                		// The buttons are hidden only on success, so after a failed accept
    	                		// they stay visible for another try.
    	                		view.findViewById(R.id.acceptInvitation).setVisibility(View.GONE);
    	                		view.findViewById(R.id.rejectInvitation).setVisibility(View.GONE);
    	                	}	
    	                }
    	            }
    	            
    	        });
    			// The call returns at once, and the outcome comes later through the Handler above.
    			acceptFriend.request(arrayAccept);   	
            	
            }            
                
        });
		
		view.findViewById(R.id.rejectInvitation).setOnClickListener(new OnClickListener() {
            
            public void onClick(View viewbutton) {
            	
            	// Rejecting needs an explicit confirmation, while accepting does not.
            	AlertDialog.Builder alertbox = new AlertDialog.Builder(c);
            	alertbox.setMessage(c.getString(R.string.msg_reject_friend)+" "+amigo.getNick()+"?");
            	alertbox.setPositiveButton("Si", 
            		    new DialogInterface.OnClickListener() {

            		        public void onClick(DialogInterface arg0, int arg1) {
            		        	
            		        	List<NameValuePair> arrayReject = new ArrayList<NameValuePair>();
            	        		
            	    			arrayReject.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
            	    			arrayReject.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
            	    			arrayReject.add(new BasicNameValuePair("accion", "denegarpeticiones"));
            	    			// The friend id is sent under a key with the same name as the
            	    			// action.
            	    			arrayReject.add(new BasicNameValuePair("denegarpeticiones", amigo.getId()));
            	    			
            	    			HttpConnection acceptFriend = new HttpConnection(new Handler(){
            	    	            @Override
            	    	            public void handleMessage(Message message) 
            	    	            {
            	    	                // Check the result set or error message
            	    	                if(message.what==HttpConnection.DID_ERROR){
            	    	                	throwInternetError((Exception)message.obj);
            	    	                }else if(message.what==HttpConnection.DID_SUCCEED){
            	    	                	// Any successful reply counts as a completed
            	    	                	// rejection, because the body is not inspected here.
            	    	                	tostada(amigo.getNick()+c.getString(R.string.msg_reject_friend_ok));
            	    	                	view.findViewById(R.id.acceptInvitation).setVisibility(View.GONE);
            	                    		view.findViewById(R.id.rejectInvitation).setVisibility(View.GONE);
            	    	                }
            	    	            }
            	    	            
            	    	        });
            	    			acceptFriend.request(arrayReject);   
            	    			
            		        }
            		    });

            		// The empty listener is enough, because an AlertDialog button dismisses the
            		// dialog by itself.
            		alertbox.setNegativeButton(c.getString(R.string.cancel), 
            		    new DialogInterface.OnClickListener() {

            		        public void onClick(DialogInterface arg0, int arg1) {
            		            
            		        }
            		    });
            		alertbox.show();
            	
            }
                
        });
	
	}
    
    /**
     * Posts the toast through the Activity's UI thread, so it can be called from any thread.
     */
    public void tostada(final String s){
		((Activity) c).runOnUiThread(new Runnable(){
	        public void run() {
	        	Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	        }
	    });
	}
    
    /**
     * The exception is not inspected, and every network failure shows the same message.
     */
    public void throwInternetError(Exception e){
		  tostada(c.getString(R.string.msg_cool_internet_error));
  }
}
