/*
 * Builds one row for an incoming flirt request, showing the nick, a scrolling message, an avatar,
 * and perfil and semaforo images taken from the Flirt. Accepting sends the Flirt's zona value as a
 * QR code with action qr, hides both buttons at once, and lets parseQR turn the JSON reply into a
 * toast. Rejecting asks for confirmation, then posts action denegarpeticionesligar keyed by the
 * flirt's nick and hides the buttons after a successful reply. Both requests carry the stored user
 * and password and report network failures with one generic toast. As in the friend row, the
 * context must be an Activity for tostada's cast.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Flirt;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row inflates its layout into itself, so this LinearLayout holds every child looked up below.
 */
class AcceptRejectLoveAdapterView extends LinearLayout{
	
	SharedPreferences mPrefs = null;

	Context c;
	
	public AcceptRejectLoveAdapterView(Context context,final Flirt ligue) {
	    super(context);
				
	    setOrientation(HORIZONTAL);
		this.c = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    
	    
	    // Inflating with this as root attaches the layout and returns this view, which the click
	    // callbacks use later.
	    final View view = layoutInflater.inflate(R.layout.invitation_from_ligue_row, this);
	    
	    TextView lblNick = (TextView) view.findViewById(R.id.lblName);
	    lblNick.setText(ligue.getNick());
	    
	    ScrollingTextView lblMensaje = (ScrollingTextView) view.findViewById(R.id.lblMensaje);
	    
	    // Concatenating with an empty string turns a null message into the text "null" instead of
	    // throwing.
	    lblMensaje.setText(""+ligue.getMensaje());
	    lblMensaje.setMovementMethod(new ScrollingMovementMethod());
	    // This second call replaces the first, so the shared ScrollingMovementMethod instance is
	    // the one in effect.
	    lblMensaje.setMovementMethod(ScrollingMovementMethod.getInstance());
        
	    ImageView avatar = (ImageView)view.findViewById(R.id.fotoLigue);
        ImageView semaforo = (ImageView)view.findViewById(R.id.semaforo);
        ImageView animal = (ImageView)view.findViewById(R.id.animal);

        // Id "0" gets the bundled unknown_user bitmap and triggers no download, while any other id
        // is loaded by URL and cached as friend_<id>.jpg.
        if(ligue.getId().equals("0")){
    		avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unknown_user));
    	}else{
    		WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_avatar)+ligue.getId(), avatar, "friend_"+ligue.getId()+".jpg");
    	}
	    
	    // Both bitmaps come from Preferences helpers keyed by the Flirt's perfil and semaforo
	    // values.
	    animal.setImageBitmap(Preferences.loadPerfil(ligue.getPerfil(), c));
        semaforo.setImageBitmap(Preferences.loadSemaforo(ligue.getSemaforo(),c));
		
		view.findViewById(R.id.acceptInvitation).setOnClickListener(new OnClickListener() {

            public void onClick(View viewbutton) {
            	
            	// The buttons are hidden as soon as the request starts, before any reply, so a
            	// failed QR request still leaves them hidden.
            	parseQR(ligue.getZona());
            	view.findViewById(R.id.acceptInvitation).setVisibility(View.GONE);
        		view.findViewById(R.id.rejectInvitation).setVisibility(View.GONE);
            	
            }
                
        });
		
		view.findViewById(R.id.rejectInvitation).setOnClickListener(new OnClickListener() {
            
            public void onClick(View viewbutton) {
            	
            	// Rejecting needs an explicit confirmation before anything is sent.
            	AlertDialog.Builder alertbox = new AlertDialog.Builder(c);
            	alertbox.setMessage(c.getString(R.string.msg_reject_friend)+" "+ligue.getNick()+"?");
            	alertbox.setPositiveButton("Si", 
            		    new DialogInterface.OnClickListener() {

            		        public void onClick(DialogInterface arg0, int arg1) {
            		        	
            		        	List<NameValuePair> arrayReject = new ArrayList<NameValuePair>();
            	        		
            	    			arrayReject.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
            	    			arrayReject.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
            	    			arrayReject.add(new BasicNameValuePair("accion", "denegarpeticionesligar"));
            	    			// The request identifies the flirt by nick, not by id.
            	    			arrayReject.add(new BasicNameValuePair("nickligue", ligue.getNick()));
            	    			
            	    			HttpConnection acceptFriend = new HttpConnection(new Handler(){
            	    	            @Override
            	    	            public void handleMessage(Message message) 
            	    	            {
            	    	                // Check the result set or error message
            	    	                if(message.what==HttpConnection.DID_ERROR){
            	    	                	throwInternetError((Exception)message.obj);
            	    	                }else if(message.what==HttpConnection.DID_SUCCEED){
            	    	                	// Any successful reply counts as done, because the
            	    	                	// body is not inspected.
            	    	                	tostada(ligue.getNick()+c.getString(R.string.msg_reject_friend_ok));
            	    	                	view.findViewById(R.id.acceptInvitation).setVisibility(View.GONE);
                    	            		view.findViewById(R.id.rejectInvitation).setVisibility(View.GONE);
            	    	                }
            	    	            }
            	    	            
            	    	        });
            	    			acceptFriend.request(arrayReject);   
            	    			
            		        }
            		    });

            		// The empty listener is enough, because AlertDialog dismisses itself when a
            		// button is pressed.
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
     * Posts the code with the stored credentials and shows one toast for the server's answer. A
     * reply such as {"ok":"3"} shows msg_error_qr_3.
     */
    private void parseQR(String codigoqr) {
    	
		// The capacity of 4 matches the four pairs added below.
		List<NameValuePair> arrayGetQR = new ArrayList<NameValuePair>( 4 );

		arrayGetQR.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayGetQR.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayGetQR.add(new BasicNameValuePair("accion", "qr"));
		arrayGetQR.add(new BasicNameValuePair("qr", codigoqr));

		HttpConnection acceptFriend = new HttpConnection(new Handler(){
            @Override
            public void handleMessage(Message message)
            {
                // Check the result set or error message
                if(message.what==HttpConnection.DID_ERROR){
                	throwInternetError((Exception)message.obj);
                }else if(message.what==HttpConnection.DID_SUCCEED){
                	String jsonString = (String)message.obj;
                	try {
						JSONObject qrJSON = new JSONObject(jsonString);
						String respuestaqr=null;
                	
						// A "concepto" field wins over "ok". If neither field exists, getString
						// throws a JSONException, which is caught below and shows no toast.
						if(qrJSON.has("concepto")){
							respuestaqr = qrJSON.getString("concepto");
	                	}else{
	                		respuestaqr = qrJSON.getString("ok");
	                	}
	                	
	                	// An empty value shows the generic msg_error_qr message.
	                	if(respuestaqr.length()>0){
	                		// Codes "0" through "10" each map to their own string resource, so "7"
	                		// gives msg_error_qr_7.
	                		if(respuestaqr.equals("0")){
	                			tostada(c.getString(R.string.msg_error_qr_0));
	                		}else if(respuestaqr.equals("1")){
	                			tostada(c.getString(R.string.msg_error_qr_1));
	                		}else if(respuestaqr.equals("2")){
	                			tostada(c.getString(R.string.msg_error_qr_2));
	                		}else if(respuestaqr.equals("3")){
	                			tostada(c.getString(R.string.msg_error_qr_3));
	                		}else if(respuestaqr.equals("4")){
	                			tostada(c.getString(R.string.msg_error_qr_4));
	                		}else if(respuestaqr.equals("5")){
	                			tostada(c.getString(R.string.msg_error_qr_5));
	                		}else if(respuestaqr.equals("6")){
	                			tostada(c.getString(R.string.msg_error_qr_6));
	                		}else if(respuestaqr.equals("7")){
	                			tostada(c.getString(R.string.msg_error_qr_7));
	                		}else if(respuestaqr.equals("8")){
	                			tostada(c.getString(R.string.msg_error_qr_8));
	                		}else if(respuestaqr.equals("9")){
	                			tostada(c.getString(R.string.msg_error_qr_9));
	                		}else if(respuestaqr.equals("10")){
	                			tostada(c.getString(R.string.msg_error_qr_10));
	                		}else{
	                			// Any other non-empty value is shown to the user as it is, for
	                			// example a text message from the server.
	                			tostada(respuestaqr);
	                		}
	                	}else{
	                		tostada(c.getString(R.string.msg_error_qr));
	                	}
                	
					}catch (JSONException e){
						// Malformed JSON is only logged, and the user sees no feedback.
						e.printStackTrace();
					}
                }
            }

        });
		acceptFriend.request(arrayGetQR);

	}


	/**
	 * Posts the toast on the Activity's UI thread, so c must be an Activity.
	 */
	public void tostada(final String s){
		((Activity) c).runOnUiThread(new Runnable(){
	        public void run() {
	        	Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	        }
	    });
	}
    
    /**
     * The exception itself is ignored, and every failure shows the same message.
     */
    public void throwInternetError(Exception e){
		  tostada(c.getString(R.string.msg_cool_internet_error));
    }
}
