// Replacement for the pull-to-refresh library (com.handmark.pulltorefresh.library): a pullable
// GridView, taking the layout's grid attributes (columns, spacing).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView grid = new GridView(context, attrs);
		grid.setId(R.id.gridview);
		return grid;
	}
}
