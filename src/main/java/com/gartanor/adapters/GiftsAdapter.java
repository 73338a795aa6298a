/*
 * Adapts a list of Gift objects for a list view, building a new GiftsAdapterView for each position
 * from the gift at that index. Items are the gifts themselves and ids are their positions. The
 * list is held by reference, so getCount reads its current size on each call.
 */
package com.gartanor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gartanor.types.Gift;

import java.util.List;

public class GiftsAdapter extends BaseAdapter {
    private Context context;

    private List<Gift> regaloList;

    public GiftsAdapter(final Context context, final List<Gift> regaloList) {
	this.context = context;
	this.regaloList = regaloList;
    }

    @Override
    public int getCount() {
	return regaloList.size();
    }

    @Override
    public Object getItem(final int position) {
	return regaloList.get(position);
    }

    @Override
    public long getItemId(final int position) {
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	final Gift amigo = regaloList.get(position);

	return new GiftsAdapterView(this.context, amigo);
    }
}
