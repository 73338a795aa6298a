/*
 * Fills the map balloon for a CustomOverlayItem from the balloon_overlay layout. setupView
 * inflates the layout and keeps the title, star and image views in fields. setBalloonData then
 * fills those views for each item shown, so setupView must run first. The item's snippet carries a
 * rating code: "-1" hides the star image, and any other value goes through getLemon to choose a
 * star drawable.
 */
package com.gartanor.types;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.pritetix.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CustomBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<CustomOverlayItem> {

        private ImageView image;
        private TextView title;
        private ImageView venue_stars;
        
        public CustomBalloonOverlayView(Context context, int balloonBottomOffset) {
                super(context, balloonBottomOffset);

        }


        @Override
        protected void setupView(Context context, final ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with parent as root attaches the layout to parent and returns parent, so
            // the findViewById calls below search the attached layout.
            View v = inflater.inflate(R.layout.balloon_overlay, parent);
            title = (TextView)v.findViewById(R.id.balloon_item_title);
            venue_stars = (ImageView)v.findViewById(R.id.venue_stars);
            image = (ImageView)v.findViewById(R.id.balloon_item_image);

        }


        @Override
        protected void setBalloonData(CustomOverlayItem item, ViewGroup parent) {

                // Map to buballon helper view
                title.setText(item.getTitle());

               // "-1" indica que el local no tiene valoracion
               if(item.getSnippet().equals("-1"))
            	   venue_stars.setVisibility(ImageView.GONE);
               else {
            	   // VISIBLE must be set again because an earlier item with snippet "-1" may have
            	   // hidden this view.
            	   venue_stars.setVisibility(ImageView.VISIBLE);
            	   venue_stars.setImageResource(getLemon(item.getSnippet()));
               }

                // The picture is reset to the default icon for every item, whatever the item
                // holds.
                image.setImageResource(R.drawable.icon); // Icono por defecto

        }

        // Descarga una imagen desde una URL
        private class FetchImageTask extends AsyncTask<String, Integer, Bitmap> {
        	
			/**
			 * Downloads the bitmap at the first URL argument on a background thread. A malformed
			 * URL or an I/O error is printed, and the task then returns null instead of a bitmap.
			 */
			@Override
			protected Bitmap doInBackground(String... arg0) {
				Bitmap b = null;
				try {
					URL url = new URL(arg0[0]);
					b = BitmapFactory.decodeStream((InputStream) url.getContent());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        return b;
			}
			
        }
        
        // Consvierte el código retornor por WS a una imagen LEMON
        public int getLemon(String code){
        	// Defaults to five stars, so null or any code other than "0" to "5" gives stars5. For
        	// example, "3" yields stars3 and "7" yields stars5.
        	int rv = R.drawable.stars5;
        	if(code!=null){
        	if(code.equals("0"))
        		rv = R.drawable.stars0;
        	else
        		if(code.equals("1"))
        			rv = R.drawable.stars1;
        			else
        				if(code.equals("2"))
        					rv = R.drawable.stars2;
        				else
        					if(code.equals("3"))
        						rv = R.drawable.stars3;
        					else
        						if(code.equals("4"))
        							rv = R.drawable.stars4;
        						else
        							if(code.equals("5"))
        								rv = R.drawable.stars5;
        	}
        	return rv;
        }
}
