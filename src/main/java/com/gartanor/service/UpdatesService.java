/*
 * Periodic background work that runs each time the broadcast arrives. It sends authenticated
 * requests (nick, password and an accion value) through HttpConnection for the friends ranking,
 * the party level and pending notifications, and stores each reply in the default
 * SharedPreferences through Preferences. Replies arrive in Handler callbacks, where notification
 * codes are turned into system notifications or avatar downloads. It also asks for a location
 * update when a venue ID is stored, then samples the accelerometer for twelve seconds and stores
 * the mean squared linear acceleration as a dance level, announcing results through app-specific
 * broadcasts.
 */
package com.gartanor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartanor.chat.ChatWindow;
import com.gartanor.friends.FriendManager;
import com.gartanor.friends.InvitationsFromFriends;
import com.gartanor.friends.InvitationsFromLovers;
import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.NotificationActivity;
import com.gartanor.types.NotificationMessage;
import com.gartanor.utils.UtilsBitmap;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesService extends BroadcastReceiver
{
	private final static String TAG = "UpdatesService";
	
	SharedPreferences mPrefs;
	Context context;
	
	/**
	 * Low-pass estimate of gravity and the acceleration left after removing it. Both arrays are
	 * allocated by readDanceLevel before the listener is registered.
	 */
	float gravity[]; 
	float linear_acceleration[]; 
	private Timer myTimer;
	private List<Sensor> sensors;
	private Sensor accSensor;
	/**
	 * Running sum of squared linear-acceleration magnitudes and the number of samples added.
	 * contSensor also tells the listener whether to seed gravity, and both values are zeroed after
	 * each measurement.
	 */
	float distSensor = 0;
	float contSensor = 0;
	
	/**
	 * In the shown code this id is used only to cancel a notification before each one is posted;
	 * posted notifications get random ids instead.
	 */
	final int BEMEE_NOTIFICATION_ID = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Context and preferences are kept in fields because the reply handlers and the timer use
		// them later, and every step below reads mPrefs, so it must be set first.
		this.context = context;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);		
		
		
		RefreshWall();
		

		getFiestometer();
		getNotifications();
		// The venue ID checked here is written by getFiestometer's reply handler, so the value
		// read may have been stored by an earlier run rather than by this run's reply.
		updateCoordinates();
		readDanceLevel();
		
	}
	
	private void updateCoordinates()
	{
		if(!Preferences.getLastVenueID(mPrefs).equals("0"))
    		context.sendBroadcast(new Intent().setAction("com.gartanor.LOCSTART"));
	}
	
	
	private void RefreshWall()
	{
		List<NameValuePair> arrayPodium = new ArrayList<NameValuePair>();
		arrayPodium.add( new BasicNameValuePair("nick", Preferences.getUser(mPrefs)) );
		arrayPodium.add( new BasicNameValuePair("password", Preferences.getPassword(mPrefs)) );  
		arrayPodium.add( new BasicNameValuePair("accion", "rankingamigos") );
	
		new HttpConnection(new Handler() 
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == HttpConnection.DID_SUCCEED)
				{
    				String response = (String) msg.obj;
    				try 
    				{
    					// The reply is parsed before anything is saved, so a reply that is not
    					// valid JSON leaves the stored podium, exception and arrows unchanged.
    					JSONObject podium 	= new JSONObject(response);
    										
        				Preferences.setLastPodium(mPrefs, response);
    					
    					Log.i(TAG, "Last podium downloaded and saved");
    					
        				// An absent "excepcion" keeps the previously stored value, while an absent
        				// "flechas" clears the arrows to an empty string.
        				if(podium.has("excepcion"))
        				{
        					Preferences.setPodiumException(mPrefs, podium.getString("excepcion"));
        				}        					
        				
        				if(podium.has("flechas")){
        					Preferences.setPodiumArrows(mPrefs, podium.getString("flechas"));        					
        				}
        				else
        					Preferences.setPodiumArrows(mPrefs, "");
    				} 
    				catch (JSONException e) 
    				{
    					e.printStackTrace();
    				}
				}
			}
		}).request(arrayPodium);				
	}
	
	private void getFiestometer() 
	{
		List<NameValuePair> arrayFiestometer = new ArrayList<NameValuePair>();
		
		arrayFiestometer.add( new BasicNameValuePair("nick",		Preferences.getUser(mPrefs)) );
		arrayFiestometer.add( new BasicNameValuePair("password",	Preferences.getPassword(mPrefs)) );
		arrayFiestometer.add( new BasicNameValuePair("accion",		"nivel") );
		
		new HttpConnection(new Handler() 
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == HttpConnection.DID_SUCCEED)
				{
					String response = (String) msg.obj;
					
    				try 
    				{
    					JSONObject fiestometerJSON = new JSONObject(response);
    					
    					// getString throws if "nivel", "porc" or "semaforo" is missing, which
    					// skips every later setter. For example, a reply without "porc" still
    					// saves the new level but keeps the old percentage, semaphore and love
    					// flag.
    					Preferences.setPartyLevel(mPrefs,			fiestometerJSON.getString("nivel"));
        				Preferences.setPartyLevelPercentage(mPrefs, fiestometerJSON.getString("porc"));
        				Preferences.setLoveSemaphore(mPrefs,		fiestometerJSON.getString("semaforo"));
        				
        				// Love is disabled only when the semaphore is exactly "0"; any other
        				// value, such as "1", enables it.
        				if(fiestometerJSON.getString("semaforo").equals("0"))
        					Preferences.setLoveEnabled(mPrefs, false);
        				else
        					Preferences.setLoveEnabled(mPrefs, true);
        				
        				Log.d(TAG,"Level of party: "+fiestometerJSON.getString("nivel")+" "+fiestometerJSON.getString("porc"));
        				
       					// "visitas" and "venue" are optional; when either is absent, the stored
       					// profile views or venue ID keep their earlier values.
       					if(fiestometerJSON.has("visitas"))
       					{
       						Preferences.setNumberOfMyProfileViews(mPrefs, fiestometerJSON.getString("visitas"));
       					}
       					
       					if(fiestometerJSON.has("venue"))
       					{
       						Preferences.setLastVenueID(mPrefs, fiestometerJSON.getString("venue"));
       					}
       					
    				} 
    				catch (JSONException e) 
    				{
    					e.printStackTrace();
    				}
				}
			}
		}).request(arrayFiestometer);
	}
	
	/**
	 * Stores the raw reply as the last photo without parsing it, then broadcasts REFRESH.
	 */
	private void getLastFancyPhoto()
	{
		List<NameValuePair> arrayFiestometer = new ArrayList<NameValuePair>();
		
		arrayFiestometer.add( new BasicNameValuePair("nick", 		Preferences.getUser(mPrefs)) );
		arrayFiestometer.add( new BasicNameValuePair("password", 	Preferences.getPassword(mPrefs)) );
		arrayFiestometer.add( new BasicNameValuePair("accion", 		"ultima_foto") );
		new HttpConnection(new Handler() 
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == HttpConnection.DID_SUCCEED)
				{
					String response = (String) msg.obj;
					Preferences.setLastPhoto(mPrefs, response);
					context.sendBroadcast( new Intent("com.gartanor.REFRESH") );
				}
			}
		}).request(arrayFiestometer);
	}
	
	private void getNotifications()
	{
		List<NameValuePair> arrayNotification = new ArrayList<NameValuePair>();

		arrayNotification.add( new BasicNameValuePair("nick", 		Preferences.getUser(mPrefs)) );
		arrayNotification.add( new BasicNameValuePair("password", 	Preferences.getPassword(mPrefs)) );
		arrayNotification.add( new BasicNameValuePair("accion", 	"notificaciones") );
		
		new HttpConnection(new Handler() 
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == HttpConnection.DID_SUCCEED)
				{
					String response = (String) msg.obj;
					// A null reply, or one that reads "0" after trimming, is treated as no
					// notifications and clears the stored list.
					if(response == null || response.trim().equals("0"))
					{
						Preferences.setLastNotifications(mPrefs, "");
					}
					else
					{
						// The reply must be stored first, because CreateNotifications does not
						// receive it and instead reads it back from preferences.
						Preferences.setLastNotifications(mPrefs, response);
						CreateNotifications();
					}
					
				}
			}
		}).request(arrayNotification);	
	}
	
	
	
	
	/**
	 * Rebuilds the notification list from the stored reply and clears the store straight away, so
	 * a later run does not post the same entries again. Codes "01" to "07" each choose an icon, a
	 * text and a target activity, and entries with any other code are skipped.
	 */
	private void CreateNotifications()
	{
		ArrayList<NotificationMessage> notificationList = Preferences.getNotificationList(mPrefs);
		Preferences.setLastNotifications(mPrefs, "");
		CharSequence contentText = "";
		Intent intent;
		PendingIntent contentIntent;
		String title = "gartanor";
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		
		
		if(notificationList != null && notificationList.size() != 0)
		{
			for(int i = 0; i < notificationList.size(); i ++)
			{
				if (mNotificationManager != null)
				{
					mNotificationManager.cancel(BEMEE_NOTIFICATION_ID);
				}
				
				NotificationMessage noti = notificationList.get(i);
				
				Notification notification;
				
				
				if(noti.getCode().equals("01"))
				{
					notification = new Notification(R.drawable.notification_icon_new_user, context.getString(R.string.msg_new_invitation), System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					// The vibrate pattern waits 100 ms, vibrates for 100 ms, pauses for 200 ms and
					// then vibrates for 300 ms.
					notification.vibrate = new long[]{100,100,200,300};
					
					contentText =  context.getString(R.string.msg_someone_connects_with_you);
					Intent notificationIntent = new Intent(context, InvitationsFromFriends.class);
					// With request code 0 and no flags, every notification aimed at the same
					// activity shares one PendingIntent; this intent carries no extras that would
					// need refreshing.
					PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
					notification.setLatestEventInfo(context, title, contentText, contentIntent2);
					// Math.random() returns a value in [0,1), so the id falls in
					// 1..Integer.MAX_VALUE. Each notification therefore gets its own slot instead
					// of replacing the previous one.
					mNotificationManager.notify((int) (Math.random()*Integer.MAX_VALUE) + 1, notification);
					Log.d(TAG,"Noti alguien quiere ser tu amigo!");
				}
				
				else if(noti.getCode().equals("02"))
				{
					notification = new Notification(R.drawable.notification_icon_new_msg, context.getString(R.string.msg_new_message), System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = new long[]{100,100,200,300};
					
					contentText = 	context.getString(R.string.msg_message_of) + " " + noti.getNick();
					intent = new Intent(context, ChatWindow.class);
					intent.putExtra("id_ligue", noti.getId());
					intent.putExtra("nick", noti.getNick());
					// The request code is the hash of the sender id, and FLAG_UPDATE_CURRENT
					// refreshes the extras. Each chat partner therefore gets its own PendingIntent
					// carrying the right id_ligue and nick.
					contentIntent = PendingIntent.getActivity(context, noti.getId().hashCode(), intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
					
					notification.setLatestEventInfo(context, context.getString(R.string.gartanor), contentText, contentIntent);
					mNotificationManager.notify((int) (Math.random()*Integer.MAX_VALUE) + 1, notification);
					Log.d(TAG,"Noti Mensaje de un colega: "+noti.getNick()+" !");
				}
				
				else if(noti.getCode().equals("03"))
				{
					// Pokes are shown unless the friend_touches preference is off; when the
					// preference is unset it counts as on.
					if(mPrefs.getBoolean("friend_touches", true))
					{
						// java.util.Date counts years from 1900 and months from 0, so the server's
						// calendar year and 1-based month are shifted first. The notification time
						// is the poke's own time, not the current time.
						Date fecha = new Date(noti.getYear() - 1900, noti.getMonth() - 1, noti.getDay(), noti.getHour(), noti.getMinute(), noti.getSeconds());
						
						notification = new Notification(R.drawable.notification_icon_touch, context.getString(R.string.msg_new_poke_received), fecha.getTime());
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.vibrate = new long[]{100,100,200,300};
						
						FriendManager fm = new FriendManager(context);
						contentText = context.getString(R.string.msg_new_poke_msg) + " " + fm.getFriendById(noti.getId()).getNick() + "!!";
						// Appends the friend's id after a comma, so a stored "7" becomes "7,42"
						// for friend 42.
						Preferences.setLastPoke(mPrefs, Preferences.getLastPoke(mPrefs) + "," + fm.getFriendById(noti.getId()).getId());
						intent = new Intent(context, WallActivity.class);
						contentIntent = PendingIntent.getActivity(context, 0, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
						notification.setLatestEventInfo(context, title, contentText, contentIntent);
						mNotificationManager.notify((int) (Math.random()*Integer.MAX_VALUE) + 1, notification);
						Log.d(TAG,"Noti toque de un colega: "+noti.getNick()+" !");
					}
				}
				else if(noti.getCode().equals("04"))
				{
					try 
					{						
						// Code "04" posts no notification. It deletes the cached avatar file,
						// downloads the new avatar from url_avatar plus the friend id and saves it
						// under the same name. It then broadcasts REFRESH and clears the wall's
						// image cache so the new picture is loaded.
						UtilsBitmap.deleteBitmap(context, "friend_" + noti.getId() + ".jpg");
						
						new HttpConnection(new Handler() 
						{
							@Override
							public void handleMessage(Message msg)
							{
								if(msg.what == HttpConnection.DID_SUCCEED)									
								{
									Bitmap response = (Bitmap) msg.obj;
									try 
									{
										UtilsBitmap.saveBitmap(context, response, "friend_" + noti.getId() + ".jpg");
										context.sendBroadcast( new Intent("com.gartanor.REFRESH") );
										WallActivity.imageLoader.clearCache();
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
									}
								}
							}
						}).bitmap(context.getString(R.string.url_avatar) + noti.getId());
			            
						Log.d(TAG,"Noti nueva foto de un colega: "+noti.getNick()+" !");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}					
				}	
				
				else if(noti.getCode().equals("05"))
				{
					// Shown only when Preferences.isNotificationsActive is true; the notification
					// text is whatever the entry carries in its nick field.
					if(Preferences.isNotificationsActive(mPrefs))
					{
						notification = new Notification(R.drawable.notification_icon, context.getString(R.string.msg_new_warning_gartanor), System.currentTimeMillis());
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.vibrate = new long[]{100,100,200,300};					
						contentText = 	noti.getNick();
						Intent notificationIntent = new Intent(context, NotificationActivity.class);
						PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
						notification.setLatestEventInfo(context, context.getString(R.string.gartanor), contentText, contentIntent2);
						mNotificationManager.notify((int) (Math.random()*Integer.MAX_VALUE) + 1, notification);
						Log.d(TAG,"Noti toque de un colega: "+noti.getNick()+" !");						
					}
					else
					{
						Log.d(TAG,"Pasando de la notificacion!");
					}

				}
				
				else if(noti.getCode().equals("06"))
				{
					notification = new Notification(R.drawable.notification_icon_new_gift, "\u00A1Nuevo premio gartanor de " + noti.getNick(), System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = new long[]{100,100,200,300};
					
					contentText = "\u00A1Nuevo premio gartanor de " + noti.getNick();
					intent = new Intent(context, WallActivity.class);
					contentIntent = PendingIntent.getActivity(context, 0, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
					// Tab 3 is selected and SETTAB is broadcast as soon as the entry is processed,
					// not when the notification is tapped.
					Preferences.setTabToShow(mPrefs, 3);
			        context.sendBroadcast( new Intent().setAction("com.gartanor.SETTAB") );
					
					notification.setLatestEventInfo(context, title, contentText, contentIntent);
					mNotificationManager.notify((int) (Math.random()*Integer.MAX_VALUE) + 1, notification);
					Log.d(TAG,"Noti premio : "+noti.getNick()+" !");
				}
				
				else if(noti.getCode().equals("07"))
				{
					notification = new Notification(R.drawable.notification_icon_new_user, context.getString(R.string.msg_new_flirt_invitation), System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = new long[]{100,100,200,300};
					
					contentText =  context.getString(R.string.msg_new_flirt_invitation);
					
					Intent notificationIntent = new Intent(context, InvitationsFromLovers.class);
					PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
					
					notification.setLatestEventInfo(context, context.getString(R.string.gartanor), contentText, contentIntent2);
					mNotificationManager.notify((int) (Math.random()*Integer.MAX_VALUE) + 1, notification);
					Log.d(TAG,"Noti alguien quiere ser tu ligue!");					
				}
				
			}	
			Preferences.setLastNotifications(mPrefs, "");
		}
	}
	
	
	private final SensorEventListener mySensorListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy){}
		public void onSensorChanged(SensorEvent event) 
		{
			// With alpha 0.8, each reading moves the gravity estimate 20% of the way toward it.
			// For example, gravity 9.8 and a reading of 10.8 give 0.8*9.8 + 0.2*10.8 = 10.0, which
			// leaves 0.8 of linear acceleration.
			float alpha = 0.8f;
			
			// Low-pass filter separates gravity from the raw accelerometer values
			if(contSensor == 0)
			{
				// The first sample of a measurement seeds gravity with the raw reading, so that
				// sample's linear acceleration is zero rather than measured against an estimate
				// starting from 0.
				gravity[0] = event.values[0];
				gravity[1] = event.values[1];
				gravity[2] = event.values[2];
			}
			else
			{
				gravity[0] = alpha * gravity[0] + ((1 - alpha) * event.values[0]);
				gravity[1] = alpha * gravity[1] + ((1 - alpha) * event.values[1]);
				gravity[2] = alpha * gravity[2] + ((1 - alpha) * event.values[2]);
			}		
			linear_acceleration[0] = event.values[0] - gravity[0]; 
			linear_acceleration[1] = event.values[1] - gravity[1]; 
			linear_acceleration[2] = event.values[2] - gravity[2]; 
			
			addAccelerationSample(linear_acceleration[0], linear_acceleration[1], linear_acceleration[2]);
		 }
	 };
	 
	/**
	 * Adds the squared magnitude x²+y²+z². For example, a sample of (0.8, 0, 0.6) adds 1.0.
	 */
	private void addAccelerationSample(float x, float y, float z){
		distSensor = distSensor + (x*x + y*y + z*z);
		contSensor ++;
	}
	
	/**
	 * Allocates the filter arrays before registering, because the listener writes into them from
	 * its first reading. The first accelerometer in the sensor list is used at game rate, and a
	 * Timer fires after 12000 ms to end the measurement.
	 */
	public void readDanceLevel(){
		gravity = new float[3]; 
		linear_acceleration = new float[3]; 
		
		  sensors = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ACCELEROMETER);
		  
		  if(sensors.size() >0)
		  {
			  accSensor = sensors.get(0);			  								
		  }
		  
		  ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);
		    		   
		  myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
        @Override
        public void run() {
        	// Unregistering first means no further samples are added while the mean is computed
        	// and the counters are reset.
        	if(mySensorListener != null)
        	{
        		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mySensorListener);    			
        	}
        	
        	Log.i(TAG,"distSensor:"+(int)distSensor+" contSensor: "+(int)contSensor);
        	// This is float division, so with no samples it logs NaN rather than throwing; the
        	// value stored below is guarded separately.
        	Log.i(TAG,"Sensorial:"+distSensor/contSensor);
        	
        	// Cancelling inside the first run means the 12000 ms period is never used, so each
        	// call to readDanceLevel measures exactly once.
        	myTimer.cancel();
        	
        	// Mean squared linear acceleration. For example, two samples adding 1.0 and 0.64 give
        	// 1.64 / 2 = 0.82, and zero samples store 0.
        	float danceLevel = contSensor == 0 ? 0 : (distSensor / contSensor);
        	Preferences.setLastDanceLevel(mPrefs, String.valueOf(danceLevel));
        	
        	context.sendBroadcast(new Intent().setAction("com.gartanor.DANCED"));
        	
        	// The counters are zeroed after the DANCED broadcast, so the next measurement reseeds
        	// gravity and starts a fresh mean.
        	distSensor = 0;
        	contSensor = 0;        	
        	
        	Log.i(TAG,"Paro!");
        }

        }, 12000, 12000);
        Log.i(TAG,"midiendo sensores..");
	}


}
