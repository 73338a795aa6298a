/*
 * A Gallery adapter over the fixed ANIMALS drawable table. The count is the table's length, and
 * each position gets a new 150 by 150 pixel ImageView of the drawable at that index. Item and id
 * are both the position itself, so a selection maps back to ANIMALS[position].
 */
package com.gartanor.types;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pritetix.R;

// CLASE DEFINIDA PARA EL ADAPTER DE ANIMALES: la posicion p muestra emo(p+1)
public class ImageAdapter extends BaseAdapter {

	/**
	 * Public so callers can turn a chosen position into its drawable; 24 entries, so positions run
	 * from 0 to 23.
	 */
	public static final int[] ANIMALS = { R.drawable.emo1, R.drawable.emo2, R.drawable.emo3, R.drawable.emo4,
			R.drawable.emo5, R.drawable.emo6, R.drawable.emo7, R.drawable.emo8, R.drawable.emo9, R.drawable.emo10,
			R.drawable.emo11, R.drawable.emo12, R.drawable.emo13, R.drawable.emo14, R.drawable.emo15,
			R.drawable.emo16, R.drawable.emo17, R.drawable.emo18, R.drawable.emo19, R.drawable.emo20,
			R.drawable.emo21, R.drawable.emo22, R.drawable.emo23, R.drawable.emo24 };

	private Context context;

	public ImageAdapter(Context c) {
		context = c;
	}

	public int getCount() {
		return ANIMALS.length;
	}

	public Object getItem(int position) {
		// Returns the boxed position, not the drawable id.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call builds a new view.
		ImageView iv = new ImageView(context);
		iv.setImageResource(ANIMALS[position]);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Gallery.LayoutParams are in pixels, 150 on each side.
		iv.setLayoutParams(new Gallery.LayoutParams(150, 150));
		return iv;
	}
}
