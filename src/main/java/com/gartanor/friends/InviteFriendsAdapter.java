/*
 * Feeds a ListView from a list of Friend, one InviteFriendsAdapterView per row. The constructor
 * keeps the caller's list reference, so the caller's later changes show on the next refresh. A
 * row's id is its position.
 */
package com.gartanor.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gartanor.types.Friend;

import java.util.List;

// Cada fila es un InviteFriendsAdapterView
public class InviteFriendsAdapter extends BaseAdapter {
    private Context context;
    private List<Friend> friendList;

    public InviteFriendsAdapter(final Context context, final List<Friend> friendList) {
	this.context = context;
	this.friendList = friendList;
    }

    @Override
    public int getCount() {
	return friendList.size();
    }

    @Override
    public Object getItem(final int position) {
	return friendList.get(position);
    }

    @Override
    public long getItemId(final int position) {
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	// convertView is never reused, so each call builds a new row for friendList.get(position). A
	// position outside 0..getCount()-1 fails inside List.get.
	return new InviteFriendsAdapterView(this.context, friendList.get(position));
    }
}
