/*
 * Supplies a list with a single placeholder row that shows a message and an icon for a list that
 * is empty or still loading. The adapter always reports one row. Each getView call builds a fresh
 * inner row view from the int code given to the constructor. That view inflates the emptylist
 * layout into itself and picks the string and drawable for that code, with codes 0 to 10 each
 * mapping to one message.
 */
package com.gartanor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetix.R;

/*
 * Clase usada para definir una fila
 * 
 */

public class EmptyListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Code from 0 to 10 that chooses the message and icon. Any other value matches no case, so the
     * row shows an empty text, and setting a null bitmap leaves the image empty.
     */
    int listname;

    public EmptyListAdapter(final Context context, final int listname) {
	this.context = context;
	this.listname = listname;
    }

    @Override
    public int getCount() {
	// Exactly one row, so the placeholder appears whatever the code.
	return 1;
    }

    @Override
    public Object getItem(final int position) {
	// No data object backs the row, so callers asking for the item get null.
	return null;
    }

    @Override
    public long getItemId(final int position) {
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	// A new row view is built on every call and convertView is ignored, so the bitmap is decoded
	// again each time the list redraws.
	return new EmptyListAdapterView(this.context, this.listname);
    }

    class EmptyListAdapterView extends LinearLayout {
	Context c;

	public EmptyListAdapterView(final Context context, final int listname) {
	    super(context);
	    c = context;
	    this.setOrientation(LinearLayout.HORIZONTAL);
	    String msgtxt = "";
	    Bitmap icon = null;
	    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Passing this as root attaches the inflated layout to this LinearLayout, so view is the
	    // row itself and its children are found through it.
	    final View view = inflater.inflate(R.layout.emptylist, this);
	    final TextView lblNick = (TextView) view.findViewById(R.id.lblName);
	    final ImageView avatar = (ImageView) view.findViewById(R.id.iconolist);

	    // Message and icon depend on which list is empty
	    switch (listname) {
	    case 0:
		msgtxt = c.getString(R.string.msg_no_friends);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien03);
		break;

	    case 1:
		msgtxt = c.getString(R.string.msg_no_gifts);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien02);
		break;

	    case 2:
		msgtxt = c.getString(R.string.msg_no_people_in_venue);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien00);
		break;

	    case 3:
		msgtxt = c.getString(R.string.msg_no_flirts);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien01);
		break;

	    case 4:
		msgtxt = c.getString(R.string.msg_no_event);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien04);
		break;

	    case 5:
		msgtxt = c.getString(R.string.msg_no_disco);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien05);
		break;

	    case 6:
		msgtxt = c.getString(R.string.msg_loading_friends_photos);
		// Codes 0, 6, 7 and 9 share one drawable, so only the message tells them apart.
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien03);
		break;

	    case 7:
		msgtxt = c.getString(R.string.msg_loading_my_photos);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien03);
		break;

	    case 8:
		msgtxt = c.getString(R.string.msg_no_my_photos);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_photos);
		break;

	    case 9:
		msgtxt = c.getString(R.string.msg_loading_location);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien03);
		break;

	    case 10:
		msgtxt = c.getString(R.string.msg_loading_people_near);
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.alien00);
		break;

	    }

	    lblNick.setText(msgtxt);
	    avatar.setImageBitmap(icon);
	}
    }

}
