/*
 * Feeds a ListView from a list of Flirt, one AcceptRejectLoveAdapterView per row. The constructor
 * keeps the caller's list reference, so the caller's later changes show on the next refresh. A
 * row's id is its position.
 */
package com.gartanor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gartanor.types.Flirt;

import java.util.List;

// Cada fila es un AcceptRejectLoveAdapterView
public class InvitationsFromLoversAdapter extends BaseAdapter {
    private Context context;
    private List<Flirt> flirtList;

    public InvitationsFromLoversAdapter(final Context context, final List<Flirt> flirtList) {
	this.context = context;
	this.flirtList = flirtList;
    }

    @Override
    public int getCount() {
	return flirtList.size();
    }

    @Override
    public Object getItem(final int position) {
	return flirtList.get(position);
    }

    @Override
    public long getItemId(final int position) {
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	// convertView is never reused, so each call builds a new row for flirtList.get(position). A
	// position outside 0..getCount()-1 fails inside List.get.
	return new AcceptRejectLoveAdapterView(this.context, flirtList.get(position));
    }
}
