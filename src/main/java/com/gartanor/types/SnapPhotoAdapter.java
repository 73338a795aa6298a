/*
 * Feeds a Gallery with square ImageViews for a list of photo ids. Each image loads asynchronously
 * from the url_photo string plus the id and is cached as photo_<id>.jpg. A null or empty id list
 * yields the do_photo placeholder instead. getItem and getItemId return the position, and
 * getItemViewed gives the position of the last photo getView loaded.
 */
package com.gartanor.types;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.gartanor.lazylist.ImageLoader;
import com.pritetix.R;

import java.util.ArrayList;

// CLASE DEFINIDA PARA EL ADAPTER DEL GALLERY DE FOTOS

public class SnapPhotoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> ids = new ArrayList<String>();
    public ImageLoader imageLoader;
    private int height=0;
    
    private int icono_visto = 0;

    public SnapPhotoAdapter(Context c, ArrayList<String> ids, int height) {
        context = c;
        this.ids = ids;
        this.imageLoader=new ImageLoader(context, 1);
        // A height of 0 means the default, and views are then 80 by 80; any other value sets both
        // the width and the height.
        if(height!=0)
        	this.height=height;
        else
        	this.height=80;
    }

    // ---returns the number of images---
    public int getCount() {
    			return ids.size();
    }

    // ---returns the ID of an item---
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
	// devuelve el indice del icono visto
    public int getItemViewed(){
    	return icono_visto;
    }

    // ---returns an ImageView view---
    public View getView(int position, View convertView,
                    ViewGroup parent) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new Gallery.LayoutParams(height, height));
            
            if(ids==null)
            	iv.setImageResource(R.drawable.do_photo);
            else
            	if(ids.size()==0)
            		iv.setImageResource(R.drawable.do_photo);
            	else{
            		this.imageLoader.DisplayImage(context.getString(R.string.url_photo)+ids.get(position), iv, "photo_"+ids.get(position)+".jpg");
            		// Updated only when a real photo is requested, so the placeholder case leaves
            		// the previous value in place.
            		icono_visto = position;
            	}
            return iv;
    }
    
   /**
    * Offset 0 gives 1.0, offset 1 gives 0.5 and offset -3 gives 0.125; focused is not read.
    */
   public float getScale(boolean focused, int offset) {
        /* Formula: 1 / (2 ^ offset) */
        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	}
}
