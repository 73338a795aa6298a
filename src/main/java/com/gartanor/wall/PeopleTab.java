/*
 * An Android screen with two swipeable pages: a feed of events and a grid of friends, both kept in
 * step with a server. At startup each page is filled from data cached in shared preferences.
 * Pull-to-refresh and the friend actions then send requests through HttpConnection, and its
 * Handler callbacks write the reply back to the cache and rebuild the adapters. The `state` field
 * is set by setState from tab taps and pager swipes, and it decides whether an event load may
 * replace the activity's list adapter. Every request posts the stored nick and password with an
 * "accion" value, and most failures end in a toast through throwInternetError.
 */
package com.gartanor.wall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gartanor.adapters.ChatLoveAdapter;
import com.gartanor.adapters.EmptyListAdapter;
import com.gartanor.adapters.EventsAdapter;
import com.gartanor.adapters.FriendGridAdapter;
import com.gartanor.facebook.FacebookGetFriendsActivity;
import com.gartanor.friends.FriendManager;
import com.gartanor.friends.InviteFriends;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.preferences.PreferencesActivity;
import com.gartanor.types.Event;
import com.gartanor.types.Flirt;
import com.gartanor.types.Friend;
import com.gartanor.widgets.HorizontalPager;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events go into the ListActivity's own list through setListAdapter, while friends go into a
 * separate GridView taken from the pull-to-refresh grid.
 */
public class PeopleTab extends ListActivity
 {

	
	public static final String TAG = "PeopleTab";
	Button button_add_friends;
	HorizontalPager realViewSwitcher;
	TextView t1, t2, t3; // T1 Eventos, T2 Amigos T3 Chatlove
	EventsAdapter evAdapter;
	ChatLoveAdapter loveAdapter;;
	private SharedPreferences mPrefs=null;
	ArrayList<Event> eventos = null;
	PullToRefreshListView mPullRefreshListView;
	PullToRefreshGridView mPullRefreshGridView; 
	private GridView mGridView;
	FriendManager friendmanager = null;
	Context c = null;
	boolean cerrar = false;	
	ArrayList<Friend> friendList;
	ArrayList<Flirt> loveList;
	/**
	 * Page index: 0 is events, 1 is friends, and 2 highlights neither tab. RefreshEvents and
	 * setEventsFromCache only touch the list adapter while this is 0.
	 */
	int state = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.people);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must be set before any of the cache reads or requests below, since they all read
		// credentials or data from these preferences.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);		
		// Starts as an empty list, so the field is not null before the cache load replaces it.
		eventos = new ArrayList<Event>(0);

		button_add_friends = (Button) findViewById(R.id.button_add_friends);

		// setFriendsFromCache reads the friend list through this manager.
		friendmanager = new FriendManager(this);
		
    	realViewSwitcher = (HorizontalPager) findViewById(R.id.horizontal_pager);
    	// Keeps `state`, the tab styling and the add-friends button in line with swipes; a screen
    	// other than 0 or 1 leaves the button as it was.
    	realViewSwitcher.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
    		@Override
    		public void onScreenSwitched(int screen) {	
				setState(screen);

				if (screen == 0) {
					button_add_friends.setVisibility(View.GONE);
				}
				if (screen == 1) {
					button_add_friends.setVisibility(View.VISIBLE);					
				}		
    		}
    	});
    	
    	t1 = (TextView)findViewById(R.id.t1);    	    	
    	t2 = (TextView)findViewById(R.id.t2);
    	    	
    	t1.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				// The state is set before setEventsFromCache because that method only installs the
				// adapter when state is 0.
				setState(0);								
				realViewSwitcher.setCurrentScreen(0, true);				
				setEventsFromCache();
				button_add_friends.setVisibility(View.GONE);
			}
		});
    	
    	t2.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				// Same order as the events tab: the state first, then the cache load, so the
				// friends page is rebuilt for the tab now showing.
				setState(1);
				realViewSwitcher.setCurrentScreen(1, true);
				setFriendsFromCache();
				button_add_friends.setVisibility(View.VISIBLE);
			}
		});
    	
    	// Pull To Refresh Events 
    	mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    	mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
    		@Override
			public void onRefresh() {				
				// The list's spinner is stopped inside the reply handler, on both success and
				// error.
				RefreshEvents();												
			}
		});
    	
    	// Pull To Refresh Wateqes 
    	mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
    	mGridView = mPullRefreshGridView.getRefreshableView();   	
    	// A long press on a grid cell opens the menu built in onCreateContextMenu.
    	registerForContextMenu(mGridView);
    	mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
    		@Override
			public void onRefresh() {				
				refreshFriends();				
			}
		});   
    	
    	mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Returning false leaves the long press unconsumed, so the list view still
                    // goes on to show the context menu.
                    return false;
                }
            });
    	    	
    	// Must be assigned before setFriendsFromCache, which may open showAddContactsDialog, and
    	// that dialog is built on `c`.
    	c = this;
		setState(0);
		state = 0;
		setEventsFromCache();
		setFriendsFromCache();
		// The network load at startup happens only when Preferences.isFirstEvent reports true;
		// otherwise the page shows only what the cache held.
		if (Preferences.isFirstEvent(mPrefs)) {
			RefreshEvents();
		}
			
		button_add_friends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				showAddContactsDialog();				
			}
		});
		
		
    	
	}

	/**
	 * Requests the event history from the server and refreshes the events list.
	 */
	public void RefreshEvents() 
	{
		// Form fields for the request; the locale is the bare language code, e.g. "es" on a
		// Spanish device.
		List<NameValuePair> arrayEvents=new ArrayList<NameValuePair>();
		arrayEvents.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayEvents.add(new BasicNameValuePair("accion", "historial"));								
		arrayEvents.add(new BasicNameValuePair("locale", Locale.getDefault().getLanguage()));				
		HttpConnection connection=new HttpConnection(	
				new Handler() 
				{
					@Override
					public void handleMessage(Message message) 
					{
						String result;						
						if(message.what==HttpConnection.DID_ERROR)
						{							
							// Stops the spinner before the toast so the pull gesture is released
							// even when the request fails.
							mPullRefreshListView.onRefreshComplete();
							throwInternetError((Exception)message.obj);
						}
						else if(message.what==HttpConnection.DID_SUCCEED) 
						{
							result=(String)message.obj;							
							mPullRefreshListView.onRefreshComplete();
							// The raw reply is cached before parsing, so a later
							// setEventsFromCache sees it even if parsing below fails.
							Preferences.setCacheEvents(mPrefs, result);
							
							eventos = new ArrayList<Event>();
							try {
								JSONArray JSONeventosArray=new JSONArray(result);
								for(int i=0;i<JSONeventosArray.length();i++) 
								{
									JSONObject JSONevento=JSONeventosArray.getJSONObject(i);
									Event evento = new Event(
											JSONevento.getString("idusuario"),
											JSONevento.getString("fecha"),
											JSONevento.getString("accion"),
											JSONevento.getString("garito"),
											JSONevento.getString("idgarito"),
											JSONevento.getString("urllocal"));
									// A missing key here or in the constructor above throws
									// JSONException, and the whole reply then falls back to the
									// empty placeholder.
									evento.setVenueLogo(JSONevento.getString("urlbanner"));
										// Keeps an event only if its user id is non-empty and not
										// "0", and its date and venue name are non-empty; e.g. an
										// entry with "idusuario":"0" is dropped.
										if (evento.getIdUsuario().length()>0 &&
												!evento.getIdUsuario().equals("0"))
										{
											if (evento.getFecha().length()>0 && evento.getNombreGarito().length()>0)
											{
												eventos.add(evento);				    			                        
											}
										}										
								}
								
								
								mPullRefreshListView.onRefreshComplete();			
								// On the friends page the new list is kept only in `eventos`; the
								// events tab later reloads from the cache written above.
								if (state==0)
								{
									if (eventos!=null)
									{
										evAdapter = new EventsAdapter(PeopleTab.this, eventos);										
										
										getListView().setDivider(getResources().getDrawable(
												R.drawable.lightgray_color));
										setListAdapter(evAdapter);
									}
									else
									{
										getListView().setDivider(getResources().getDrawable(
												R.drawable.transparent_color));
										setListAdapter(new EmptyListAdapter(PeopleTab.this, 4));

									}							
								}
								
								
								
							} catch (JSONException e) {

								// A malformed reply puts the empty placeholder in the list
								// whatever page is showing.
								getListView().setDivider(getResources().getDrawable(
										R.drawable.transparent_color));
								setListAdapter(new EmptyListAdapter(PeopleTab.this, 4));


								e.printStackTrace();
							}																			
						}
					}
				});
		connection.request(arrayEvents);
	}
	
	@Override
	public void onResume() 
	{	
		super.onResume();					
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  // Both items get the tapped view's id as their item id, so onContextItemSelected tells them
	  // apart by title; the two titles must match the strings checked there.
	  menu.setHeaderTitle("Amigo");
	  
	  menu.add(0, v.getId(), 0, "Borrar amigo");
	  menu.add(0, v.getId(), 1, "Darle un toque!");
	  	  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// A single option item; onMenuItemSelected finds it by checking that the title contains
		// the same string.
		menu.add(c.getString(R.string.configure)).setIcon(R.drawable.gears);			
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		
		 if (item.getTitle().toString().contains(c.getString(R.string.configure))) {
			Intent intent = new Intent(PeopleTab.this,
				PreferencesActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				// Opens the preferences screen with a fade transition; 69 is the request code
				// passed with it.
				startActivityForResult(intent, 69);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);								
			}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  if(item.getTitle()=="Borrar amigo"){
		  // The menu position indexes friendList directly, which works because refreshFriendList
		  // builds the grid adapter from that same list.
		  Friend friendToDelete = friendList.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
	      askDelete(friendToDelete);
	  }
	  else if(item.getTitle()=="Darle un toque!"){
		  Friend friendToPoke = friendList.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		  sendTouch(friendToPoke);
	  }
	  else {
		  // Returning false lets other handlers take items this method does not recognise.
		  return false;
	  }
	  return true;
	}

	
	

	/**
	 * Asks for confirmation first; only the positive button sends the delete request, carrying
	 * this friend's id.
	 */
	public void askDelete(final Friend amigo){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            List<NameValuePair> arrayDelete=new ArrayList<NameValuePair>();
		    		arrayDelete.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		    		arrayDelete.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		    		arrayDelete.add(new BasicNameValuePair("accion", "deletefriends"));									
		    		arrayDelete.add(new BasicNameValuePair("delete_friends_ids",amigo.getId() ));						
		    		HttpConnection connection=new HttpConnection(	
		    				new Handler() 
		    				{
		    					@Override
		    					public void handleMessage(Message message) {
		    															
		    						if(message.what==HttpConnection.DID_ERROR)
		    						{							
		    							throwInternetError((Exception)message.obj);
		    						}
		    						else if(message.what==HttpConnection.DID_SUCCEED) 
		    						{
		    							// On success the user sees a toast, and the grid is
		    							// reloaded from the server so the deleted friend
		    							// disappears.
		    							tostada(amigo.getNick() + " " + c.getString(R.string.msg_friend_deleted));
		    							// the friends are fetched again once the delete is done
		    							refreshFriends();
		    						}						
		    				}});							
		    						connection.request(arrayDelete);
		            break;

		        // The negative button sends nothing; the dialog closes on its own.
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("¿Seguro que deseas eliminarlo?").setPositiveButton("¡Si, quitámelo de aquí!", dialogClickListener)
		    .setNegativeButton("Le doy otra oportunidad..", dialogClickListener).show();
	}
	
	/**
	 * Fetches the friend list, stores the raw reply through setCacheFriendsVersion and rebuilds
	 * the grid from that cache instead of parsing the reply here.
	 */
	public void refreshFriends()
	{		
		List<NameValuePair> arrayFriends=new ArrayList<NameValuePair>();
		arrayFriends.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayFriends.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayFriends.add(new BasicNameValuePair("accion", "amigos"));							
		HttpConnection connection=new HttpConnection(	new Handler() 
		{
			@Override
			public void handleMessage(Message message) 
			{
				// Stops the grid spinner first, whatever the outcome.
				mPullRefreshGridView.onRefreshComplete();
				if(message.what==HttpConnection.DID_ERROR)
				{							
					mPullRefreshListView.onRefreshComplete();
					throwInternetError((Exception)message.obj);
				}
				else if(message.what==HttpConnection.DID_SUCCEED) 
				{
					Preferences.setCacheFriendsVersion(mPrefs, (String)message.obj); 
					setFriendsFromCache();
					// Rebuilds the grid a second time, now with the zoom animation, when it holds friends.
					if (friendList != null && friendList.size() > 1)
						refreshFriendList(true);
				}
			}
		}); // end of handler
		connection.request(arrayFriends);
	}
	
	/**
	 * Sends a poke for this friend's id; only success gives feedback, as a toast naming the
	 * friend.
	 */
	public void sendTouch(final Friend amigo)
	{
		List<NameValuePair> arrayTouch=new ArrayList<NameValuePair>();
		arrayTouch.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		arrayTouch.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		arrayTouch.add(new BasicNameValuePair("accion", "pokear"));
		arrayTouch.add(new BasicNameValuePair("pokear", amigo.getId()));		
		HttpConnection connection=new HttpConnection(	
				new Handler() 
				{
					@Override
					public void handleMessage(Message message) {
																
						if(message.what==HttpConnection.DID_ERROR)
						{							
							throwInternetError((Exception)message.obj);
						}
						else if(message.what==HttpConnection.DID_SUCCEED) 
						{
							tostada(amigo.getNick() + " " + c.getString(R.string.msg_friend_poked));
						}						
				}});							
						connection.request(arrayTouch);		
	}
	

	
	/**
	 * Stores the page index and restyles the two tabs, giving the selected one its pressed
	 * background; both texts keep the same gray.
	 */
	public void setState(int state){
		this.state = state;
		
		
		
		
		switch (state) {
		
		case 0:
			t1.setBackgroundResource(R.drawable.nav_left_pressed);
			t2.setBackgroundResource(R.drawable.nav_right);
			t2.setTextColor(Color.parseColor("#bababa"));
			t1.setTextColor(Color.parseColor("#bababa"));

			
			 // The page view for the events tab is tracked on a new thread rather than on the UI
			 // thread.
			 new Thread(new Runnable(){
		 	   	    @Override
		 	   	    public void run() {
		 	   	       // run on background thread..             
		 	   	        WallActivity.tracker.trackPageView("/EventsTab");
		 	   	    }
		 	   	}).start();
			 			
			break;

		case 1:
			t1.setBackgroundResource(R.drawable.nav_left);
			t2.setBackgroundResource(R.drawable.nav_right_pressed);
			t1.setTextColor(Color.parseColor("#bababa"));
			t2.setTextColor(Color.parseColor("#bababa"));
			
			 // Same tracking for the friends tab; state 2 tracks nothing.
			 new Thread(new Runnable(){
		 	   	    @Override
		 	   	    public void run() {
		 	   	       // run on background thread..             
		 	   	        WallActivity.tracker.trackPageView("/FriendsTab");
		 	   	    }
		 	   	}).start();
			 
			break;
			
		case 2:
			t2.setBackgroundResource(R.drawable.framebackground);
			t1.setBackgroundResource(R.drawable.framebackground);
			t2.setTextColor(Color.parseColor("#bababa"));
			t1.setTextColor(Color.parseColor("#bababa"));
			break;
		}
		
	}
		
	@Override
	public void onPause() {
		super.onPause();		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();	
	}
	
	/**
	 * Shows the cached friends, with three outcomes. A null list starts a fetch and opens
	 * InviteFriends. More than one entry fills the grid. Zero or one entry shows a placeholder and
	 * the add-contacts dialog, e.g. a list that holds only the user's own record.
	 */
	public void refreshFriendList(boolean refreshed)
	{					
		// Stops the grid spinner, since this also runs at the end of refreshFriends.
		mPullRefreshGridView.onRefreshComplete();

		if (friendList!=null) {
			if (friendList.size()>1)
			{
				for (int i=0; i<friendList.size(); i++){
					// Removes from the list the entry whose id matches the user's own id, so the
					// user is not shown as their own friend.
					if (friendList.get(i).getId().equals(Preferences.getOwnUserId(mPrefs))) {
						friendList.remove(i);

					}
				}
				getListView().setDivider(getResources().getDrawable(
						R.drawable.lightgray_color));
				mGridView.setAdapter(new FriendGridAdapter(this, friendList));
				
				// Only refreshFriends passes true, so loads from the cache at startup and on tab
				// taps show no animation.
				if (refreshed==true)
				{
        			// The zoom animation runs on the whole pull-to-refresh grid, not on single
        			// cells.
        			Animation anim = AnimationUtils.loadAnimation(c, R.anim.zooming);
        			View fb = this.findViewById( R.id.pull_refresh_grid);
        			fb.setAnimation(anim);
        			anim.start();
				}
			}
			else {
				getListView().setDivider(getResources().getDrawable(
						R.drawable.transparent_color));
				// The placeholder goes to the grid; the activity's list view keeps the events.
				mGridView.setAdapter(new EmptyListAdapter(this, 0));
				showAddContactsDialog();
			}			
		}
		else // get friends!
		{
			// With no cached list, the friends are fetched. On success the reply is cached, the
			// request type is set to "agenda" and InviteFriends is opened; an error only stops the
			// list spinner and shows a toast.
			List<NameValuePair> arrayFriends=new ArrayList<NameValuePair>();
			arrayFriends.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
			arrayFriends.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
			arrayFriends.add(new BasicNameValuePair("accion", "amigos"));							
			HttpConnection connection=new HttpConnection(	
					new Handler() 
					{
						@Override
						public void handleMessage(Message message) 
						{
							if(message.what==HttpConnection.DID_ERROR)
							{							
								mPullRefreshListView.onRefreshComplete();
								throwInternetError((Exception)message.obj);
							}
							else if(message.what==HttpConnection.DID_SUCCEED) 
							{
								Preferences.setCacheFriendsVersion(mPrefs, (String)message.obj);
								Preferences.setFriendRequestType(mPrefs,   "agenda");
								Intent intent_agenda=new Intent(c, InviteFriends.class);
								startActivity(intent_agenda);
							}
						}
					});
			connection.request(arrayFriends);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		    boolean returnValue;

		    switch(keyCode) 
		    {
		            // Back is consumed and turned into a "com.gartanor.HOME" broadcast, so this
		            // activity is not finished by the key.
		            case KeyEvent.KEYCODE_BACK:
					Intent intent = new Intent();
					intent.setAction("com.gartanor.HOME");
					sendBroadcast(intent);
		            returnValue = true;
		            break;
		            default:
		            // Every other key keeps the default behaviour.
		            returnValue = super.onKeyDown(keyCode, event);
		            break;
		    }
		    return returnValue;
	}	
	
	/**
	 * Shows the page at `url` in a WebView with JavaScript on, inside a dialog closed by back, a
	 * touch outside or the OK button.
	 */
	public void showPeopleHelp(final String url){
		final Dialog dialog = new Dialog(this, R.style.Theme_TransparentDlgTest);
        dialog.setContentView(R.layout.help);
        dialog.setCanceledOnTouchOutside (true);        
        dialog.setCancelable(true);
        

        WebView wv = (WebView) dialog.findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.loadUrl(url);

        
        
        

        
        Button ok = (Button) dialog.findViewById(R.id.buttonOk);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
	}
	
	/**
	 * Offers two ways to add friends. The agenda choice refreshes the cached friends and opens
	 * InviteFriends, while the Facebook choice opens FacebookGetFriendsActivity; neither closes
	 * the dialog, and only OK cancels it.
	 */
	public void showAddContactsDialog(){
		final Dialog dialog = new Dialog(c, R.style.Theme_TransparentDlgTest);
		dialog.setContentView(R.layout.search_friends);
		dialog.setCanceledOnTouchOutside (true);   
		
		View connect_by_phone = dialog.findViewById(R.id.connect_by_agenda);
		connect_by_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		            		List<NameValuePair> arrayFriends=new ArrayList<NameValuePair>();
		        			arrayFriends.add(new BasicNameValuePair("nick", Preferences.getUser(mPrefs)));
		        			arrayFriends.add(new BasicNameValuePair("password", Preferences.getPassword(mPrefs)));
		        			arrayFriends.add(new BasicNameValuePair("accion", "amigos"));							
		        			HttpConnection connection=new HttpConnection(	
		        					new Handler() 
		        					{
		        						@Override
		        						public void handleMessage(Message message) 
		        						{		        							
		        							// A failed reply is ignored here: no toast, and the
		        							// cache is left as it was.
		        							if(message.what==HttpConnection.DID_SUCCEED) 
		        							{
		        								Preferences.setCacheFriendsVersion(mPrefs, (String)message.obj);		        								
		        							}
		        						}
		        					});
		        			connection.request(arrayFriends);

		        			// Runs right after the request is handed to the connection, not in its
		        			// handler, so InviteFriends opens without waiting for the reply.
		        			Preferences.setFriendRequestType(mPrefs,   "agenda");
		        			
		        			Intent intent_agenda=new Intent(c, InviteFriends.class);
		        			startActivity(intent_agenda);
	                
	                		
					}
		});
		
		View connect_by_fb = dialog.findViewById(R.id.connect_by_fb);
		connect_by_fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent i = new Intent(PeopleTab.this,
							FacebookGetFriendsActivity.class);
					startActivity(i);
	             
	                
					}				
		});
		
		
		Button ok = (Button) dialog.findViewById(R.id.buttonOk);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
	
	/**
	 * The adapter is rebuilt even when the events page is hidden, but it is only installed while
	 * state is 0; a null cache installs the empty placeholder instead.
	 */
	private void setEventsFromCache(){
		
		eventos = Preferences.getCacheEvents(mPrefs);
		if (eventos!=null)
		{
			evAdapter = new EventsAdapter(this, eventos);
			if (state==0){
				getListView().setDivider(getResources().getDrawable(
						R.drawable.lightgray_color));
				setListAdapter(evAdapter);
			}

		}
		else {
			if (state==0){
				getListView().setDivider(getResources().getDrawable(
						R.drawable.transparent_color));
				setListAdapter(new EmptyListAdapter(this, 4));
			}

		}
		
	}
	
	private void setFriendsFromCache(){
		// Called before getMyFriends, so the manager reads the friends through this call first.
		friendmanager.getCacheFriendsVersion();
		friendList = friendmanager.getMyFriends();
		// Passing false builds the grid without the zoom animation.
		refreshFriendList(false);
		
	}
	
	public void tostada(final String s)
	{
		// Posting to the UI thread lets any of the reply handlers or other threads show a toast.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(PeopleTab.this.c, s, Toast.LENGTH_SHORT).show();	
				}
		});

	}
	
	public void throwInternetError(Exception e)
	{
		// Always stops the events list spinner, whichever request failed, then shows the network
		// error toast.
		mPullRefreshListView.onRefreshComplete();												
		tostada(getString(R.string.msg_cool_internet_error));
	}
}
