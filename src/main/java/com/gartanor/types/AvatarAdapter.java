/*
 * Feeds a Gallery with one ImageView per avatar id, cropped to 170 by 150 and filled
 * asynchronously by an ImageLoader from the url_avatar string resource plus the id. getItem and
 * getItemId return the position itself, and getItemViewed reports the position of the view most
 * recently built by getView.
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

// CLASE DEFINIDA PARA EL ADAPTER DE AVATARES

public class AvatarAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> ids = new ArrayList<String>();
    public ImageLoader imageLoader;
    
    private int icono_visto = 0;

    public AvatarAdapter(Context c, ArrayList<String> ids) {
        context = c;
        this.ids = ids;
        this.imageLoader=new ImageLoader(context, 1);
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
            iv.setLayoutParams(new Gallery.LayoutParams(170, 150));
            // The cache name friend_<id>.jpg matches the name Friend.getAvatar passes to
            // UtilsBitmap.loadBitmap.
            this.imageLoader.DisplayImage(context.getString(R.string.url_avatar)+ids.get(position), iv, "friend_"+ids.get(position)+".jpg");
            // Holds whatever position getView built last, which may differ from the item currently
            // in view.
            icono_visto = position;
            return iv;
    }
    
    /**
     * Each step away from the center halves the scale: offset 0 gives 1.0, and offset 2 or -2
     * gives 0.25; focused is not read.
     */
    public float getScale(boolean focused, int offset) {
        /* Formula: 1 / (2 ^ offset) */
        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	}
}
