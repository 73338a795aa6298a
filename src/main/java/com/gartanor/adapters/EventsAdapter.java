/*
 * Feeds a ListView from a list of Event and gives each row its own EventsAdapterView. The
 * constructor keeps the caller's list reference, not a copy, so the caller's later changes show on
 * the next refresh. A row's id is just its position.
 */
package com.gartanor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gartanor.types.Event;

import java.util.List;

// Cada fila es un EventsAdapterView
public class EventsAdapter extends BaseAdapter {
    private Context context;
    private List<Event> eventList;

    public EventsAdapter(final Context context, final List<Event> eventList) {
	this.context = context;
	this.eventList = eventList;
    }

    @Override
    public int getCount() {
	return eventList.size();
    }

    @Override
    public Object getItem(final int position) {
	return eventList.get(position);
    }

    @Override
    public long getItemId(final int position) {
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	// convertView is never reused, so every call builds a new row for eventList.get(position). A
	// position outside 0..getCount()-1 fails inside List.get.
	return new EventsAdapterView(this.context, eventList.get(position));
    }
}
