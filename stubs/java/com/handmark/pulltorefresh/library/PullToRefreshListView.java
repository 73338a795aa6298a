// Replacement for the pull-to-refresh library (com.handmark.pulltorefresh.library): a pullable
// ListView. The inner list carries android.R.id.list, so a ListActivity finds it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's attributes are not passed on, unlike the library's list.
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		return list;
	}
}
