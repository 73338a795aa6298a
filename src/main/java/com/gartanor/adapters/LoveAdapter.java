package com.gartanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartanor.preferences.Preferences;
import com.gartanor.types.Flirt;
import com.gartanor.wall.WallActivity;
import com.gartanor.widgets.ScrollingTextView;
import com.pritetix.R;

import java.util.List;

// Gente cerca para ligar: nick, distancia, frase, animal y semaforo
public class LoveAdapter extends BaseAdapter {
	private Context c;
	private List<Flirt> peopleList;

	public LoveAdapter(Context c, List<Flirt> peopleList) {
		this.c = c;
		this.peopleList = peopleList;
	}

	@Override
	public int getCount() {
		return peopleList.size();
	}

	@Override
	public Object getItem(int position) {
		return peopleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new LoveAdapterView(c, peopleList.get(position));
	}

	class LoveAdapterView extends LinearLayout {

		public LoveAdapterView(Context context, final Flirt ligue) {
			super(context);
			setOrientation(HORIZONTAL);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.ligue_row, this);

			((TextView) view.findViewById(R.id.lblName)).setText(ligue.getNick());
			((TextView) view.findViewById(R.id.lblZona)).setText(ligue.getZona());
			((ScrollingTextView) view.findViewById(R.id.lblMensaje)).setText(ligue.getMensaje());
			((ImageView) view.findViewById(R.id.animal)).setImageBitmap(Preferences.loadPerfil(ligue.getPerfil(), context));
			((ImageView) view.findViewById(R.id.semaforo)).setImageBitmap(Preferences.loadSemaforo(ligue.getSemaforo(), context));
			WallActivity.imageLoader.DisplayImage(context.getString(R.string.url_avatar) + ligue.getId(),
					(ImageView) view.findViewById(R.id.fotoLigue), "friend_" + ligue.getId() + ".jpg");
		}
	}
}
