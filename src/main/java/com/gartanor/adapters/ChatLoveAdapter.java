/*
 * Supplies list rows for active flirt chats from a List of Flirt objects, building one
 * LigueAdapterView per position. Each row shows the nick, message, avatar, perfil image, remaining
 * hours and a progress bar. Tapping most parts of a row opens ChatWindow with the flirt's id and
 * nick as extras. A delete icon opens a custom dialog, and confirming it posts action
 * delete_ligue. On success the code stores tab index 2, sends the SETTAB and LOVE broadcast
 * actions and closes the dialog.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.chat.ChatWindow;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Chat;
import com.gartanor.types.Flirt;
import com.gartanor.utils.UtilsBitmap;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChatLoveAdapter extends BaseAdapter {
	
	Chat chat = null;
	Flirt ligueg;
	
	/**
	 * Default shared preferences, the source of the user and password sent with the delete
	 * request.
	 */
	SharedPreferences mPrefs = null;
	
	
	
	/**
	 * The list is kept by reference, not copied.
	 */
	private List<Flirt> ligueList;

	private Context c;

	public ChatLoveAdapter(Context context, List<Flirt> ligueList) {
		
		this.c = context;
		this.ligueList = ligueList;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
	}

	
	public int getCount() {
		
		// A null list yields zero rows, so the adapter can be built before any data arrives.
		return ligueList == null ? 0 : ligueList.size();
		
	}

	
	public Object getItem(int position) {
		
		// There is no null guard here, but with a null list getCount returns 0, so the list does
		// not request items.
		return ligueList.get(position);
		
		
	}

	public long getItemId(int position) {
	
		// The position itself serves as the row id, so ids are not stable across list changes.
		return position;
		
	}

	
	/**
	 * convertView is never reused, so every call inflates a new row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Flirt ligue = ligueList.get(position);
		
		return new LigueAdapterView(c, ligue);
		
	}
					
	class LigueAdapterView extends LinearLayout{
		
		public LigueAdapterView(Context context, final Flirt ligue) {
		    
		    super(context);
			
		    // Overwrites the adapter's shared context with the one given to this row.
		    ChatLoveAdapter.this.c = context;
			
		    setOrientation(HORIZONTAL);
		    
		    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		    
		    final View view = layoutInflater.inflate(R.layout.ligue_working_row, this);  
		    
			// One listener is shared by the row, the message, the avatar and the animal image, so
			// tapping any of them opens the chat.
			View.OnClickListener showchat = new View.OnClickListener() {
	            
	            public void onClick(final View viewchat) {

		    		Intent intent = new Intent(c, ChatWindow.class);
					intent.putExtra("id_ligue", ligue.getId());
					intent.putExtra("nick", ligue.getNick());
					// The activity is started from the context given to this row constructor.
					context.startActivity(intent);
					
		    	}
		        
		    };
			view.setOnClickListener(showchat);
		    
		    // Returning false leaves the event unconsumed, so the click listener still fires.
		    // ACTION_DOWN paints the row opaque yellow (0xFFFFFF00), and any other action, such as
		    // up, move or cancel, restores the shadow drawable.
		    view.setOnTouchListener(new OnTouchListener() {
		        
		        public boolean onTouch(View v, MotionEvent event) {
		        	
		            if(event.getAction() == MotionEvent.ACTION_DOWN) {
		                view.setBackgroundColor(0xFFFFFF00);
		            } else {
		                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shadow));
		            }
		            return false;
		        }
		    });
		   
		    TextView lblNick = (TextView) view.findViewById(R.id.lblName);
		    lblNick.setText(ligue.getNick());
		    
		    ScrollingTextView lblMensaje = (ScrollingTextView) view.findViewById(R.id.lblMensaje);
		    
		    lblMensaje.setText(""+ligue.getMensaje());
		    lblMensaje.setMovementMethod(new ScrollingMovementMethod());
		    lblMensaje.setMovementMethod(ScrollingMovementMethod.getInstance());
	        
		    lblMensaje.setOnClickListener(showchat);
		    
		    ImageView avatar = (ImageView)view.findViewById(R.id.fotoLigue);
		    ImageView delete = (ImageView ) view.findViewById(R.id.delete);
	        
	        ImageView animal = (ImageView)view.findViewById(R.id.animal);
	        
	        avatar.setOnClickListener(showchat);
	        animal.setOnClickListener(showchat);
	        
	        if(ligue.getId().equals("0")){
	    		avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unknown_user));
	    	}else{
	    		// Any failure while loading the avatar is swallowed, and the avatar keeps whatever
	    		// the layout gives it.
	    		try{
	    			WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_avatar)+ligue.getId(), avatar, "friend_"+ligue.getId()+".jpg");
	    		}catch(Exception e){}
	    	}
		    
		    animal.setImageBitmap(Preferences.loadPerfil(ligue.getPerfil(), c));
	        
	        
		  //Miramos cuanto tiempo le queda a la ligue
		  
  		  
  		  TextView lbltiempo = (TextView) view.findViewById(R.id.lblTiempo);
  		  
	        // The hours value "0" shows "Últimos minutos!", and any other value is shown as is, so
	        // "5" gives "Tiempo restante: 5h.".
	        String tiempo = ligue.getHoras();
	        
        
	        if(tiempo.equals("0")){
	        	lbltiempo.setText("Últimos minutos!");
	        }else{
	        	lbltiempo.setText("Tiempo restante: "+tiempo+"h.");
	        }
  		  
  		delete.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				
				// custom dialog
			    
				final Dialog dialog = new Dialog(c, R.style.Theme_TransparentDlgTest);
				// The dialog can be dismissed with the back key or by touching outside it, and
				// neither sends a request.
				dialog.setContentView(R.layout.newchat);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
						
				TextView text = (TextView) dialog.findViewById(R.id.TextView01);
				text.setText(c.getString(R.string.msg_remove_flirt_1)+ligue.getNick()+c.getString(R.string.msg_remove_flirt_2));
				
				ImageView img = (ImageView) dialog.findViewById(R.id.ImageView01);
				 
				try {
					// Loads the cached friend_<id>.jpg avatar, rounds its corners with radius 0
					// and overlays a cross. Any exception leaves the image empty and is only
					// logged.
					Bitmap bmp = UtilsBitmap.getRoundedCornerBitmap(c,UtilsBitmap.loadBitmap(c,"friend_"+ligue.getId()+".jpg"), 0);
					img.setImageBitmap(UtilsBitmap.setCrossFlirt(c,bmp));
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		 
		 
				Button ok = (Button) dialog.findViewById(R.id.Button01);
				ok.setText("Si, me aburre");
				
				ok.setOnClickListener(new OnClickListener() {
					
                    public void onClick(View v) {
                    	
            			List<NameValuePair> arrayDelete = new ArrayList<NameValuePair>();
            			
            			arrayDelete.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
            			arrayDelete.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
            			arrayDelete.add(new BasicNameValuePair("accion", "delete_ligue"));
            			arrayDelete.add(new BasicNameValuePair("id_ligue", ligue.getId()));
            			
            			HttpConnection delete = new HttpConnection(new Handler(){
            	            @Override
            	            public void handleMessage(Message message)
            	            {
            	                // Check the result set or error message
            	                if(message.what==HttpConnection.DID_ERROR){
            	                	throwInternetError((Exception)message.obj);
            	                }else if(message.what==HttpConnection.DID_SUCCEED){
            	                	
            	                		// The tab index is stored before the broadcasts are sent.
            	                		Preferences.setTabToShow(PreferenceManager.getDefaultSharedPreferences(c), 2);
            		    				context.sendBroadcast(new Intent().setAction("com.gartanor.SETTAB"));
            	                	context.sendBroadcast(new Intent().setAction("com.gartanor.LOVE"));
            	                	// The dialog closes only on success, and on a network error it
            	                	// stays open behind the error toast.
            	                	dialog.cancel();
            	                }
            	            }
            	        });
            			delete.request(arrayDelete);
                    	
                    }
				});
		 
				Button cancel = (Button) dialog.findViewById(R.id.Button02);
				cancel.setText(c.getString(R.string.cancel));
				
				cancel.setOnClickListener(new OnClickListener() {
					
                    public void onClick(View v) {
                    	
                    	dialog.cancel();
                    }
				});
		 
				dialog.show();
			}
		});

	  		  
  		   
  		   
  		   // The semaforo text is parsed as an integer for the progress value, so non-numeric text
  		   // throws NumberFormatException while the row is being built.
  		   ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressTime);
  		   progressBar.setProgress(Integer.parseInt(ligue.getSemaforo()));
		  
		}
		
	}
	
	/**
	 * The exception is not inspected, and every failure shows the same generic message.
	 */
	public void throwInternetError(Exception e){
		  tostada(c.getString(R.string.msg_cool_internet_error));
   }
	
	/**
	 * Casts c to Activity to post the toast on the UI thread, so the context given to the adapter
	 * and its rows must be an Activity.
	 */
	public void tostada(final String s){
		((Activity) c).runOnUiThread(new Runnable(){
	        public void run() {
	        	Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	        }
	    });
	}

}
