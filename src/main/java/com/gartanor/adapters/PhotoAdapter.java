/*
 * Shows a list of photos as full-screen rows, each with like and dislike counters that post a vote
 * to the server when tapped. getView builds a PhotoAdapterView per position. The row binds the
 * photo's images, texts and two click listeners. Each listener sends the stored user credentials
 * through HttpConnection, then updates the row from a Handler callback. The adapter's mPrefs and
 * its toast helpers are shared by every row.
 */
package com.gartanor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartanor.http.HttpConnection;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.Photo;
import com.gartanor.utils.UtilsBitmap;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class PhotoAdapter extends BaseAdapter {

	private Context c;
	private List<Photo> photoList;

	/**
	 * Null until the first row is constructed, which assigns it; the click listeners read it when
	 * a vote is sent.
	 */
	private SharedPreferences mPrefs=null;


	public PhotoAdapter(Context c, List<Photo> t) {
		this.c 		= c;
		photoList 		= t;
	}


	@Override
	public int getCount() {
		// A null list gives an empty adapter rather than an exception.
		return photoList==null?0:photoList.size();

	}


	@Override
	public Object getItem(int position) {
		return photoList.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The id is the list position, not the photo's server id.
		return position;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Photo photo = photoList.get(position);

		PhotoAdapterView imageView = null;

		// A fresh row is built on every call, so each row holds listeners bound to its own photo.
		imageView = new PhotoAdapterView(c,photo);

		return (imageView);

	}


	/**
	 * Posts the toast to the UI thread so network callbacks can call it; c must be an Activity or
	 * the cast throws ClassCastException.
	 */
	public void tostada(final String s){
		((Activity) c).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
			}
		});
	}


	/**
	 * The exception's details are not shown; every connection failure gets the same message.
	 */
	public void throwInternetError(Exception e){

		tostada(c.getString(R.string.msg_cool_internet_error));

	}


	class PhotoAdapterView extends LinearLayout {

		Context c;

		public PhotoAdapterView(final Context context, final Photo photo ) {

			super(context);

			c=context;

			this.setOrientation(LinearLayout.HORIZONTAL);

			mPrefs = PreferenceManager.getDefaultSharedPreferences(c);

			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as root attaches the inflated layout to this row, so the returned view
			// is the row itself.
			final View view = vi.inflate(R.layout.photo_row, this);

			RelativeLayout mRelativeLayout = (RelativeLayout)view.findViewById(R.id.board);

			// Cogemos el display
			WindowManager  mWindowManager = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
			Display mDisplay=mWindowManager.getDefaultDisplay();
			// Minimum size is the display size less 5 pixels, so each row nearly fills the screen.
			mRelativeLayout.setMinimumWidth( mDisplay.getWidth()   -5 );
			mRelativeLayout.setMinimumHeight(mDisplay.getHeight() -5 );



			UtilsBitmap.AnimateFadeIn((TextView)view.findViewById(R.id.likes));
			UtilsBitmap.AnimateFadeIn((TextView)view.findViewById(R.id.dislikes));
			UtilsBitmap.AnimateFadeIn(view.findViewById(R.id.info_photo));


			final ImageView feed_back = (ImageView)view.findViewById(R.id.feedback);

			((TextView)view.findViewById(R.id.likes)).setText(photo.getLikes());
			((TextView)view.findViewById(R.id.dislikes)).setText(photo.getDislikes());

			view.findViewById(R.id.likes).setOnClickListener(new OnClickListener() {


				@Override
				public void onClick(View v) {

					// The vote request carries the saved nick and password with the action name
					// and both ids.
					final List<NameValuePair> arrayLike 		= new ArrayList<NameValuePair>();
					arrayLike.add(new BasicNameValuePair("nick"			,Preferences.getUser(mPrefs) ));
					arrayLike.add(new BasicNameValuePair("password"		,Preferences.getPassword(mPrefs) ));
					arrayLike.add(new BasicNameValuePair("accion"		,"like_foto" ));
					arrayLike.add(new BasicNameValuePair("id_foto"		,photo.getIDPhoto() ));
					arrayLike.add(new BasicNameValuePair("id_fotografo"	,photo.getIDUser() ));

					// The spinner is hidden again on both error and success, but not if neither
					// message arrives.
					findViewById(R.id.progress).setVisibility(View.VISIBLE);

					new HttpConnection(new Handler() {
						@Override
						public void handleMessage(Message msg) {


							if (msg.what==HttpConnection.DID_ERROR) {
								Exception e = (Exception)msg.obj;
								throwInternetError(e);
								findViewById(R.id.progress).setVisibility(View.GONE);
							}

							else if (msg.what==HttpConnection.DID_SUCCEED) {
								String response = (String)msg.obj;
								findViewById(R.id.progress).setVisibility(View.GONE);

								try {
									JSONArray responseData 	= new JSONArray(response);
									// Success requires the first object of the returned JSON array
									// to have "ok" equal to "1"; anything else shows the failure
									// toast.
									if (responseData.getJSONObject(0).getString("ok").equals("1")){
										feed_back.setImageResource(R.drawable.voted_like);
										// The new count is the photo's original likes plus one,
										// not the label's current text: likes "12" shows 13, and a
										// second accepted vote still shows 13.
										UtilsBitmap.AnimateLike(feed_back);
										((TextView)view.findViewById(R.id.likes)).setText( String.valueOf(Integer.parseInt(photo.getLikes())+1));
									}else{
										tostada(c.getString(R.string.msg_photo_voted_fail));
									}
								} catch (Exception e) {
									// Reached on malformed JSON, an empty array, a missing "ok"
									// key or a non-numeric like count.
									tostada(c.getString(R.string.msg_photo_voted_fail));
									e.printStackTrace();
								}
							}
						}
					}).request(arrayLike);

				}
			});



			// Same flow as the like listener, with the "dislike_foto" action, the dislike drawable
			// and the dislike counter.
			view.findViewById(R.id.dislikes).setOnClickListener(new OnClickListener() {


				@Override
				public void onClick(View v) {

					final List<NameValuePair> arrayDislike 		= new ArrayList<NameValuePair>();
					arrayDislike.add(new BasicNameValuePair("nick"			,Preferences.getUser(mPrefs) ));
					arrayDislike.add(new BasicNameValuePair("password"		,Preferences.getPassword(mPrefs) ));
					arrayDislike.add(new BasicNameValuePair("accion"		,"dislike_foto" ));
					arrayDislike.add(new BasicNameValuePair("id_foto"		,photo.getIDPhoto() ));
					arrayDislike.add(new BasicNameValuePair("id_fotografo"	,photo.getIDUser() ));

					findViewById(R.id.progress).setVisibility(View.VISIBLE);

					new HttpConnection(new Handler() {
						@Override
						public void handleMessage(Message msg) {

							if (msg.what==HttpConnection.DID_ERROR) {
								Exception e = (Exception)msg.obj;
								throwInternetError(e);
								findViewById(R.id.progress).setVisibility(View.GONE);
							}

							else if (msg.what==HttpConnection.DID_SUCCEED) {
								String response = (String)msg.obj;
								findViewById(R.id.progress).setVisibility(View.GONE);

								try {
									JSONArray responseData 	= new JSONArray(response);
									if (responseData.getJSONObject(0).getString("ok").equals("1")){
										feed_back.setImageResource(R.drawable.voted_dislike);
										UtilsBitmap.AnimateLike(feed_back);
										((TextView)view.findViewById(R.id.dislikes)).setText( String.valueOf(Integer.parseInt(photo.getDislikes())+1));
									}else{
										tostada(c.getString(R.string.msg_photo_voted_fail));
									}
								} catch (Exception e) {
									tostada(c.getString(R.string.msg_photo_voted_fail));
									e.printStackTrace();
								}
							}
						}
					}).request(arrayDislike);

				}
			});


			// Loads through the shared loader held statically by WallActivity; the URL is the
			// resource prefix plus the photo id, and the file name is the cache key.
			WallActivity.imageLoader. DisplayImage(c.getString(R.string.url_photo)  	+photo.getIDPhoto(), (ImageView)view.findViewById(R.id.photo) 	,"partyphoto_"+photo.getIDPhoto()+".jpg"	,"-1");
			// findViewById on this reaches the same views as view, since the layout was inflated
			// into this row.
			WallActivity.imageLoader. DisplayImage(c.getString(R.string.url_avatar)  	+photo.getIDUser(), ((ImageView)findViewById(R.id.userphoto))   ,"friend_"+photo.getIDUser()+".jpg"	);


			((TextView)view.findViewById(R.id.userName)).setText ( photo.getNickUser() );
			((TextView)view.findViewById(R.id.photoInfo)).setText (photo.getDate() +"@"+ photo.getVenue());


		}

	}

}
