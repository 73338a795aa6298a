/*
 * Builds one row for a won gift by inflating gift_row into this horizontal LinearLayout and
 * filling its labels from the Gift. The logo goes to the shared WallActivity.imageLoader, which
 * sets the ImageView later, after a background load.
 */
package com.gartanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartanor.types.Gift;
import com.gartanor.wall.WallActivity;
import com.pritetix.R;

// Fila de un premio ganado: local, logo, premio, codigo y caducidad
public class GiftsAdapterView extends LinearLayout {

	public GiftsAdapterView(Context context, Gift regalo) {
		super(context);
		setOrientation(HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because this row is passed as root, the layout is attached to it and inflate returns
		// this LinearLayout, so findViewById searches the row's own children.
		View view = inflater.inflate(R.layout.gift_row, this);

		((TextView) view.findViewById(R.id.lblposicion)).setText(regalo.getLocal());
		((TextView) view.findViewById(R.id.lblDescription)).setText(regalo.getDescripcion() + " - " + regalo.getCodigo());
		((TextView) view.findViewById(R.id.lblFecha)).setText(regalo.getFechaPremio());

		// Shape "-1" keeps the logo as it is, not rounded. The cache name is the gift's filename
		// with a "logo_" prefix.
		WallActivity.imageLoader.DisplayImage(regalo.getUrlLogo(), (ImageView) view.findViewById(R.id.layoutfoto),
				"logo_" + regalo.getFilename(), "-1");
	}
}
