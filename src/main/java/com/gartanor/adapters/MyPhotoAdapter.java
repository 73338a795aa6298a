/*
 * Lists the user's photos; the inner MyPhotoAdapterView builds each row with like and dislike
 * counts, a caption and the image. Count, item and id all follow the Photo list position by
 * position. Images load through the shared WallActivity.imageLoader.
 */
package com.gartanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartanor.types.Photo;
import com.gartanor.types.PhotoInfo;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

import java.util.List;

// Mis fotos: la foto, sus votos y donde y cuando se hizo
public class MyPhotoAdapter extends BaseAdapter {
	private Context c;
	private List<Photo> photoList;

	public MyPhotoAdapter(Context c, List<Photo> photoList, PhotoInfo photoInfo) {
		this.c = c;
		this.photoList = photoList;
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public Object getItem(int position) {
		return photoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call builds a new MyPhotoAdapterView. The row reads
		// only the Photo at that position.
		return new MyPhotoAdapterView(c, photoList.get(position));
	}

	class MyPhotoAdapterView extends LinearLayout {

		public MyPhotoAdapterView(Context context, Photo photo) {
			super(context);
			setOrientation(HORIZONTAL);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.myphoto_row, this);

			((TextView) view.findViewById(R.id.likes)).setText(photo.getLikes());
			((TextView) view.findViewById(R.id.dislikes)).setText(photo.getDislikes());
			((TextView) view.findViewById(R.id.photoInfo)).setText(photo.getDate() + "@" + photo.getVenue());
			// Shape "-1" keeps the photo unrounded. The URL is url_photo plus the photo id, and
			// the cache name is "partyphoto_" + id + ".jpg", so one id always maps to one cache
			// name. The caption above joins date and venue with "@".
			WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_photo) + photo.getIDPhoto(),
					(ImageView) view.findViewById(R.id.photo), "partyphoto_" + photo.getIDPhoto() + ".jpg", "-1");
		}
	}
}
