/*
 * Lists venues as rows and lets the user sign up, with up to four companions, on a venue's guest
 * list. getView builds a VenueAdapterView per row, and its click handlers open a dialog. If the
 * user is already on the list, the dialog shows the invitation details. If not, the dialog
 * collects companion counts and runs three chained requests. The first fetches the user's email
 * and phone, the second registers on the list URL, and sendGartanor records the sign-up.
 * setAcceptedList then swaps the same dialog over to the invitation layout. The companion counters
 * and phone_number are adapter fields, so every row and dialog shares them.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.friends.FriendManager;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.AvatarAdapter;
import com.gartanor.types.Venue;
import com.gartanor.utils.UtilsBitmap;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row views are inner-class instances, so every row, its dialogs and its network callbacks read
 * and write this adapter's fields.
 */
public class VenueAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, because tostada casts it to one. Every dialog and string lookup in this
	 * adapter uses it.
	 */
	private Context context;
	private SharedPreferences mPrefs = null;
	/**
	 * May be null, in which case getCount reports 0 rows.
	 */
	private List<Venue> venueList;
	
	/**
	 * These counters are edited by the sign-up dialog and read by sendGartanor when the server
	 * answers. The values sent are the ones held at response time, not at tap time.
	 */
	private int companionboys=0;
	private int companiongirls=0;
	/**
	 * Set only by getNumberOfList, and read by the invitation's accept button to decide whether to
	 * open the dialer. It is never cleared, so it keeps the last number computed for any venue.
	 */
	private String phone_number="";
	
	public VenueAdapter(Context context, List<Venue> venueList) {
		this.context = context;
		this.venueList = venueList;
	}

	/**
	 * A null list gives an empty adapter rather than an exception.
	 */
	public int getCount() {
		return venueList == null ? 0 : venueList.size();
	}

	public Object getItem(int position) {
		return venueList.get(position);
	}

	/**
	 * The id is just the row position, so it changes if the list order changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * convertView is not used, so each call inflates and wires a new VenueAdapterView for the
	 * venue at this position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final Venue venue = venueList.get(position);
		return new VenueAdapterView(context,venue);
	}

	/**
	 * One venue row: it fills in the row's counts and images, and it attaches the row and
	 * friend-count click handlers that drive the dialogs.
	 */
	class VenueAdapterView extends LinearLayout {
		
		Context context;
		
		public VenueAdapterView(final Context context,final Venue venue) {
			super(context);
			this.context=context;
			setOrientation(HORIZONTAL);
			// Set again on every row built. sendGartanor, setAcceptedList's callers and the dialogs
			// read mPrefs, so it is null until at least one row exists.
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			final Context appContext = context;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflating with this as root attaches the layout to this LinearLayout and returns
			// this, so the listener below covers the whole row.
			View view = inflater.inflate(R.layout.venue_row, this);
			
			// Each tap creates a fresh Dialog from list_wall. setAcceptedList may later replace
			// its content with the invitation layout.
			view.setOnClickListener(			
				new OnClickListener() {
				     public void onClick(View v) {
				    	final Dialog dialog = new Dialog(appContext, R.style.Theme_TransparentDlgTest);
					    dialog.setContentView(R.layout.list_wall);
				    	dialog.setCancelable(true);

				    	//if I'm in the list, show the info
				    	if(venue.getIamIn().equals("1")){
				    		setAcceptedList(dialog,context,venue);
				    	}
				    	else{
				    	
				    		// Resets the shared counters so the new dialog, whose icons start from
				    		// the layout, agrees with them. Any leftover counts from another
				    		// venue's dialog are dropped here.
				    		companionboys = 0; companiongirls=0;
							ImageView avatar_user = (ImageView)dialog.findViewById(R.id.avatar_user);
							TextView nick_user = (TextView)dialog.findViewById(R.id.nick_user);
							TextView phone_user = (TextView)dialog.findViewById(R.id.mobile_user);
					    	// Loads the user's own avatar from a local file named after their user
					    	// id. A missing or unreadable file is printed and the image is left as
					    	// laid out.
					    	try{avatar_user.setImageBitmap(UtilsBitmap.loadBitmap(context,"friend_" + Preferences.getOwnUserId(mPrefs)+".jpg"));}
					    	catch(Exception e){e.printStackTrace();}
					    	nick_user.setText(Preferences.getUser(mPrefs));
					    	phone_user.setText(Preferences.getUserPhone(mPrefs));
					    	
							TextView titleList = (TextView)dialog.findViewById(R.id.titlepodium);
							// The title carries the stored favourite-venue date in brackets. The
							// same date is sent as fecha in steps two and three.
							titleList.setText(appContext.getString(R.string.title_list_wall) + " [" + Preferences.getFavVenueDate(mPrefs) + "]");
							WallActivity.imageLoader.DisplayImage(appContext.getString(R.string.url_venue_logo)+venue.getVenueID(), 
									(ImageView)dialog.findViewById(R.id.image_venue),
									"logo_" + venue.getVenueName()+".jpg","-1");
							
							// Each tap adds one boy and keeps the total at or below four, so a
							// fifth tap on boys wraps them back to zero. For example, from 1 boy
							// and 3 girls a tap makes 2 boys and 2 girls, and the button shows "+
							// 4".
							dialog.findViewById(R.id.boyspanel).setOnClickListener(
									new OnClickListener() {
										public void onClick(View v) {
											if (companionboys ==4){
												companionboys = 0;
												setBoys(companionboys,dialog);
												Button button_accept_list = (Button)dialog.findViewById(R.id.button_enter_list);
												button_accept_list.setText(context.getString(R.string.msg_list_ask) + " + " + (companionboys + companiongirls));
											}
											else{
												// The total can only reach 4 while girls is at least
												// 1 here, because boys is below 4. So this decrement
												// never takes girls below zero.
												if(companionboys+companiongirls==4)
													setGirls(--companiongirls,dialog);
												
												companionboys++;
										    	setBoys(companionboys,dialog);
										    	
												Button button_accept_list = (Button)dialog.findViewById(R.id.button_enter_list);
												button_accept_list.setText(context.getString(R.string.msg_list_ask) + " + " + (companionboys + companiongirls));
												}
										}
							});
							
							// Mirror of the boys panel with the roles swapped: a tap adds a girl,
							// takes a boy away when the total is already four, and wraps girls
							// from four back to zero.
							dialog.findViewById(R.id.girlspanel).setOnClickListener(
									new OnClickListener() {
										public void onClick(View v) {
											if (companiongirls ==4){
												companiongirls = 0;
												setGirls(companiongirls,dialog);
												Button button_accept_list = (Button)dialog.findViewById(R.id.button_enter_list);
												button_accept_list.setText(context.getString(R.string.msg_list_ask) + " + " + (companionboys + companiongirls));
											}
											else{
												if(companionboys+companiongirls==4)
													setBoys(--companionboys,dialog);
												
												companiongirls++;
										    	setGirls(companiongirls,dialog);
										    	
												Button button_accept_list = (Button)dialog.findViewById(R.id.button_enter_list);
												button_accept_list.setText(context.getString(R.string.msg_list_ask) + " + " + (companionboys + companiongirls));
												}
										}
							});
									
							Button button_accept_list = (Button)dialog.findViewById(R.id.button_enter_list);
							button_accept_list.setOnClickListener(
									new OnClickListener() {
										public void onClick(View v) {
								    		// The spinner is hidden only when step two succeeds.
								    		// Errors and parse failures leave it showing.
								    		dialog.findViewById(R.id.progressbarloading).setVisibility(View.VISIBLE);
								    		
											// Step one of three: ask the server for this user's
											// email and phone using the stored nick and password.
											// Step two registers on the list URL. Step three, in
											// sendGartanor, records the sign-up.
											final List<NameValuePair> arrayEmail = new ArrayList<NameValuePair>();
											arrayEmail.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
											arrayEmail.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
											arrayEmail.add(new BasicNameValuePair("accion", "myemail"));
											
											// The Handler is built inside a click callback on the
											// UI thread, so handleMessage runs there and can touch
											// the dialog directly.
											HttpConnection connection1 = new HttpConnection(new Handler() {
												public void handleMessage(Message msg) {
													if (msg.what == HttpConnection.DID_ERROR) {
														Exception e = (Exception) msg.obj;
														throwInternetError(e);
													} 
													else if (msg.what == HttpConnection.DID_SUCCEED){
														String response = (String) msg.obj;
														
														try 
														{
															// Step one's reply must be a JSON object with
															// "email" and "tlf". If either is missing, a
															// JSONException ends the chain silently.
															JSONObject JSONemail = new JSONObject(response);
															String fecha = Preferences.getFavVenueDate(mPrefs);
															//LISTAS:
															String url_lista = appContext.getString(R.string.url_listas_gratis_get);
															url_lista+="?id_negocio="+venue.getIDDG();
															url_lista+="&fecha="+fecha;
															// The nick is URL-encoded and then tagged, so a nick
															// of ana is sent as nombre=ana%20[gartanor].
															url_lista+="&nombre="+Uri.encode(Preferences.getUser(mPrefs))+"%20[gartanor]";
															url_lista+="&email="+Uri.encode(JSONemail.getString("email"));
															url_lista+="&telefono="+Uri.encode(JSONemail.getString("tlf"));
															// Sends only the companion total. For example, 2
															// boys and 1 girl send numpersonas=3, while step
															// three sends the two counts separately.
															url_lista+="&numpersonas="+String.valueOf(companionboys+companiongirls);
															
															HttpConnection connection2 = new HttpConnection(new Handler() {
																public void handleMessage(Message msg) {
																	if (msg.what == HttpConnection.DID_ERROR) {
																		Exception e = (Exception) msg.obj;
																		throwInternetError(e);
																	} 
																	else if (msg.what == HttpConnection.DID_SUCCEED){
																		String responsed = (String) msg.obj;
																		dialog.findViewById(R.id.progressbarloading).setVisibility(View.GONE);
																		
																		try{
																	   		// The reply must be a JSON array whose first object
																	   		// has ACK. Only "1" moves on to step three, and any
																	   		// other value shows the error toast.
																	   		JSONArray jsonresponse = new JSONArray(responsed);
																	   		JSONObject json = jsonresponse.getJSONObject(0);
																	   		String ACK = json.getString("ACK");
																	   		if(ACK.equals("1"))
																	   			sendGartanor(venue,dialog);
																	   		else
																	   			tostada("Error apuntando en listas! Entra en www.nightlist.example y llama por teléfono");
																		}
																		catch(Exception e){
																			e.printStackTrace();
																		}
																		
																	}
																}
															});
															
															// Step two sends all its parameters in the query
															// string built above.
															connection2.get(url_lista);	
															
														} catch (JSONException e) { e.printStackTrace(); }
											
													}
												}

											});
											connection1.request(arrayEmail);
										}
									});
							dialog.show();
				    	}
  
				     }
				   });
			
			// Fades in the count and star views each time a row is built.
			UtilsBitmap.AnimateFadeIn(view.findViewById(R.id.people_count)); 
			UtilsBitmap.AnimateFadeIn(view.findViewById(R.id.boys_count));  
			UtilsBitmap.AnimateFadeIn(view.findViewById(R.id.girls_count)); 
			UtilsBitmap.AnimateFadeIn(view.findViewById(R.id.venue_stars));
			
			Button people_count = (Button) view.findViewById(R.id.people_count);
			// The button label is the count followed by the Spanish text for "friends going".
			people_count.setText(String.valueOf(venue.getListedFriends()) + " amigos van");
			TextView venue_name = (TextView) view.findViewById(R.id.venue_name);
			venue_name.setText(venue.getVenueName());
			TextView boys_count = (TextView) view.findViewById(R.id.boys_count);
			boys_count.setText(venue.getBoys());
			TextView girls_count = (TextView) view.findViewById(R.id.girls_count);
			girls_count.setText(venue.getGirls());
			ImageView fotoLocal = (ImageView) view.findViewById(R.id.venue_logo);
			fotoLocal.setImageResource(R.drawable.explore_photo_placeholder);
			ImageView venue_image = (ImageView) view.findViewById(R.id.venue_image);
			venue_image.setImageResource(R.drawable.tiempo);
			ImageView venue_stars = (ImageView) view.findViewById(R.id.venue_stars);
			// Maps the venue's star rating to a drawable through Preferences.
			venue_stars.setImageResource(Preferences.fromIntToResStar(venue.getStars()));
			
			// Marks rows where the user is already listed. The mark is only ever shown here, never
			// hidden, and each row starts from a fresh inflate.
			if(venue.getIamIn().equals("1"))
				((ImageView) view.findViewById(R.id.checkedin)).setVisibility(View.VISIBLE);
				
			
			people_count.setOnClickListener(new OnClickListener() {
				     public void onClick(View v) {
				    	 
				    	 // FriendsIDS is a comma-separated id list, and an empty string means no
				    	 // friends, so no dialog opens.
				    	 if(venue.getFriendsIDS().length()!=0){
				    		 
				    		 FriendManager fm = new FriendManager(appContext);
				    		 String[] friends = venue.getFriendsIDS().split(",");
				    		 ArrayList<String> idarray = new ArrayList<String>();
				    		 ArrayList<String> namearray = new ArrayList<String>();
				    		 
				    		 for(int i=0;i<friends.length;i++){
				    			 idarray.add(friends[i]);
				    			 // Builds names in step with ids, so index i in both lists refers
				    			 // to the same friend.
				    			 namearray.add(fm.getFriendById(friends[i]).getNick());
				    		 }
				    		 showFriendList(idarray,namearray);
				    	 }
				    	 
				     }
				   });
			
			WallActivity.imageLoader.DisplayImage(appContext.getString(R.string.url_venue_photo)+venue.getVenueID(), 
					fotoLocal,
					"photo_" + venue.getVenueName()+".jpg","-1");
			
			WallActivity.imageLoader.DisplayImage(appContext.getString(R.string.url_venue_logo)+venue.getVenueID(), 
					venue_image,
					"logo_" + venue.getVenueName()+".jpg","-1");
		
		}
	}
	
	
	
	/**
	 * Shows the friends' avatars in a Gallery. ids and names must be parallel lists, because the
	 * selected position indexes names directly.
	 */
	private void showFriendList(ArrayList<String> ids, final ArrayList<String> names) {
		
		final Dialog dialog = new Dialog(context, R.style.Theme_TransparentDlgTest);
	    dialog.setContentView(R.layout.friends_on_list);
    	dialog.setCancelable(true);
    	
		Gallery avatarfriends = (Gallery) dialog.findViewById(R.id.emoticons);
		avatarfriends.setAdapter(new AvatarAdapter(context,ids));
    	final TextView txtnick = (TextView)dialog.findViewById(R.id.txtayuda);

        avatarfriends.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
         {
        	 // Position comes from the Gallery, whose AvatarAdapter was built from ids, so it
        	 // matches the same index in names.
        	 txtnick.setText(names.get(position).toString());
         }

         public void onNothingSelected(AdapterView<?> arg0) { }
        });
    	
		dialog.findViewById(R.id.buttonGuardar).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Step three of the sign-up. It records the listing with the companion counts held at the time
	 * of the reply, and on success turns the given dialog into the invitation view.
	 */
	public void sendGartanor(final Venue venue,final Dialog dialog){
		
		final List<NameValuePair> arrayEmail = new ArrayList<NameValuePair>();
		arrayEmail.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayEmail.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayEmail.add(new BasicNameValuePair("accion", "apuntarse_lista"));
		arrayEmail.add(new BasicNameValuePair("compania_hombres", String.valueOf(companionboys)));
		arrayEmail.add(new BasicNameValuePair("compania_mujeres", String.valueOf(companiongirls)));
		// Uses the same venue id and favourite date as step two, so both records point at the same
		// list and night.
		arrayEmail.add(new BasicNameValuePair("id_garito_dg", venue.getIDDG()));
		arrayEmail.add(new BasicNameValuePair("fecha", Preferences.getFavVenueDate(mPrefs)));
		
		HttpConnection connection = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnection.DID_ERROR) {
					Exception e = (Exception) msg.obj;
					throwInternetError(e);
				} 
				else if (msg.what == HttpConnection.DID_SUCCEED){
					String response = (String) msg.obj;
					try{
						JSONObject JSONResponse = new JSONObject(response);
						String ok = JSONResponse.getString("ok");
						// Only ok equal to "1" advances. Any other value, or unparseable JSON,
						// leaves the sign-up dialog as it was, with no message.
						if(ok.equals("1")){
							setAcceptedList(dialog,context,venue);
						}
			  		}catch(JSONException e){e.printStackTrace();}
				}
			}
		});
		connection.request(arrayEmail);
	}
	
	
	/**
	 * Replaces whatever the dialog showed with the invitation layout and fills it from venue. It
	 * serves both the already-listed path and the end of the sign-up chain.
	 */
	public void setAcceptedList(final Dialog dialog, final Context context, final Venue venue){
		
		dialog.setContentView(R.layout.invitation);
		dialog.setCancelable(true);

		// Reads the logo from the local file name that the rows pass to DisplayImage for the logo.
		// If that file can't be loaded, the failure is printed and the image stays as laid out.
		try{((ImageView) dialog.findViewById(R.id.avatar_venue))
		.setImageBitmap(UtilsBitmap.loadBitmap(context,"logo_"+venue.getVenueName()+".jpg"));}catch(Exception e){e.printStackTrace();};
		
		((TextView) dialog.findViewById(R.id.venue_name)).setText(venue.getVenueName());
		((ScrollingTextView) dialog.findViewById(R.id.title_limit_time)).setText(venue.getTimeLimitEnter());
		((ScrollingTextView) dialog.findViewById(R.id.conditions)).setText(venue.getConditions());
		((ScrollingTextView) dialog.findViewById(R.id.lista)).setText(venue.getListDescription());
		((TextView) dialog.findViewById(R.id.list_name)).setText(venue.getListName());
		
		// With a time limit of "." and IamIn "0", the dialog switches to a call-in view. It hides
		// the hour and list details, replaces the conditions text and labels the button with a
		// phone number. The shown code never changes IamIn after a sign-up.
		if(venue.getTimeLimitEnter().equals(".") & venue.getIamIn().equals("0")){
			((RelativeLayout)dialog.findViewById(R.id.hourlayout)).setVisibility(View.GONE);
			((ScrollingTextView) dialog.findViewById(R.id.conditions)).setText(R.string.msg_call_list);
			dialog.findViewById(R.id.lista).setVisibility(View.GONE);
			dialog.findViewById(R.id.list_name).setVisibility(View.GONE);
			((Button) dialog.findViewById(R.id.button_accept_list)).setText(context.getString(R.string.msg_call_to) + " " + getNumberOfList(venue.getListDescription()+venue.getConditions()));
		}
		else
			((RelativeLayout)dialog.findViewById(R.id.hourlayout)).setVisibility(View.VISIBLE);
		// A list name of "." hides the second list layout.
		if(venue.getListName().equals("."))
			((RelativeLayout)dialog.findViewById(R.id.listlayout2)).setVisibility(View.GONE);
		
		// Each tap opens an AlertDialog showing the full text of the tapped field, whatever the
		// one-line scrolling views cut off.
		dialog.findViewById(R.id.title_limit_time).setOnClickListener(
				new View.OnClickListener() {
				     public void onClick(View v) {

				 			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				 			alertDialog.setTitle("Hora L\u00edmite Entrada");
				 			alertDialog.setMessage(venue.getTimeLimitEnter());
				 			alertDialog.show();
					
				     }
				});
		
		dialog.findViewById(R.id.conditions).setOnClickListener(
				new View.OnClickListener() {
				     public void onClick(View v) {

				 			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				 			alertDialog.setTitle("Condiciones");
				 			alertDialog.setMessage(venue.getConditions());
				 			alertDialog.show();
					
				     }
				});

		dialog.findViewById(R.id.lista).setOnClickListener(
				new View.OnClickListener() {
				     public void onClick(View v) {

				 			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				 			alertDialog.setTitle("Lista");
				 			alertDialog.setMessage(venue.getListDescription());
				 			alertDialog.show();
					
				     }
				});
		
		
		dialog.findViewById(R.id.button_accept_list).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Button bot = (Button) dialog.findViewById(R.id.button_accept_list);
						String s = bot.getText().toString();
						// Opens the dialer only when this label holds the stored number, which
						// happens after the call-in branch above set both. The length check stops
						// an empty phone_number, which every string contains, from opening the
						// dialer.
						if(s.contains(phone_number) && phone_number.length()>0){
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone_number));   
							context.startActivity(callIntent); 
						}

						// The dialog closes on every tap, whether or not the dialer was opened.
						dialog.cancel();
					}
		});
		dialog.show();

	}
	
	// Takes the 9 characters starting at the first "6" as the phone number,
	// falling back to the default list phone when none is found.
	private String getNumberOfList(String listdescription){
		// Spaces are removed first, so "Llama al 612 345 678" becomes "Llamaal612345678" and
		// yields "612345678".
		String newstring = listdescription.replace(" ", "");
		int index = newstring.indexOf("6");
		String phone ="";
		// A missing "6", or fewer than nine characters from it to the end, falls back to the
		// phone_list string resource, which is also stored in phone_number.
		if(index==-1 || index+9 > newstring.length()){
			phone_number = context.getString(R.string.phone_list);
			phone = context.getString(R.string.phone_list);
		}
		else{
			phone = newstring.substring(index,index+9);
			phone_number = phone;
		}
		return phone;
	}
	
	/**
	 * Network callbacks call this, and it posts the toast through the Activity's UI thread. A
	 * context that isn't an Activity throws ClassCastException.
	 */
	public void tostada(final String s){
		((Activity) context).runOnUiThread(new Runnable() {
		    public void run() {
		    	Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
		    }
		});
	}
	
	
	/**
	 * The exception's details are dropped, and the user only sees the generic internet-error
	 * message.
	 */
	public void throwInternetError(Exception e) {
		tostada(context.getString(R.string.msg_cool_internet_error));
	}
	
	/**
	 * Shows the boy count as pressed icons filled in from acomp1 onward. For example, 2 marks
	 * acomp1 and acomp2 as pressed and shows acomp3 and acomp4 as normal.
	 */
	private void setBoys(int companion, Dialog dialog){
		ImageView acomp1 = (ImageView)dialog.findViewById(R.id.acomp1);
		ImageView acomp2 = (ImageView)dialog.findViewById(R.id.acomp2);
		ImageView acomp3 = (ImageView)dialog.findViewById(R.id.acomp3);
		ImageView acomp4 = (ImageView)dialog.findViewById(R.id.acomp4);
		// Values outside 0 to 4 fall to default and leave the icons as they were.
		switch(companion){
			case 0:
				acomp1.setImageResource(R.drawable.stat_icon_boy);
				acomp2.setImageResource(R.drawable.stat_icon_boy);
				acomp3.setImageResource(R.drawable.stat_icon_boy);
				acomp4.setImageResource(R.drawable.stat_icon_boy);
				break;
			case 1:
				acomp1.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp2.setImageResource(R.drawable.stat_icon_boy);
				acomp3.setImageResource(R.drawable.stat_icon_boy);
				acomp4.setImageResource(R.drawable.stat_icon_boy);
				break;
			case 2:
				acomp1.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp2.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp3.setImageResource(R.drawable.stat_icon_boy);
				acomp4.setImageResource(R.drawable.stat_icon_boy);
				break;	
			case 3:
				acomp1.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp2.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp3.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp4.setImageResource(R.drawable.stat_icon_boy);
				break;	
			case 4:
				acomp1.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp2.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp3.setImageResource(R.drawable.stat_icon_boy_pressed);
				acomp4.setImageResource(R.drawable.stat_icon_boy_pressed);
				break;	
			default:
				break;
		}
	}
	
	/**
	 * The girl counterpart of setBoys, using acomp5 to acomp8 with the same 0 to 4 mapping and no
	 * change for other values.
	 */
	private void setGirls(int companion, Dialog dialog){
		ImageView acomp5 = (ImageView)dialog.findViewById(R.id.acomp5);
		ImageView acomp6 = (ImageView)dialog.findViewById(R.id.acomp6);
		ImageView acomp7 = (ImageView)dialog.findViewById(R.id.acomp7);
		ImageView acomp8 = (ImageView)dialog.findViewById(R.id.acomp8);
		switch(companion){
			case 0:
				acomp5.setImageResource(R.drawable.stat_icon_girl);
				acomp6.setImageResource(R.drawable.stat_icon_girl);
				acomp7.setImageResource(R.drawable.stat_icon_girl);
				acomp8.setImageResource(R.drawable.stat_icon_girl);
				break;
			case 1:
				acomp5.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp6.setImageResource(R.drawable.stat_icon_girl);
				acomp7.setImageResource(R.drawable.stat_icon_girl);
				acomp8.setImageResource(R.drawable.stat_icon_girl);
				break;
			case 2:
				acomp5.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp6.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp7.setImageResource(R.drawable.stat_icon_girl);
				acomp8.setImageResource(R.drawable.stat_icon_girl);
				break;
			case 3:
				acomp5.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp6.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp7.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp8.setImageResource(R.drawable.stat_icon_girl);
				break;	
			case 4:
				acomp5.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp6.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp7.setImageResource(R.drawable.stat_icon_girl_pressed);
				acomp8.setImageResource(R.drawable.stat_icon_girl_pressed);
				break;	
			default:
				break;
		}
	}
	
	
}
