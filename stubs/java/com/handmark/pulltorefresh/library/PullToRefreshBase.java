// Replacement for the pull-to-refresh library (com.handmark.pulltorefresh.library, its 1.x API):
// a header over a scrollable view; pulling the view down past the header's height while it is
// scrolled to the top calls onRefresh() once, until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only a downward pull from the top refreshes here; the library can also pull from the end and
 * start refreshing by code.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int HEADER_HEIGHT = 60;
	private final T refreshableView;
	private final TextView header;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		// Only this fixed text shows, with no arrow or spinner as in the library.
		header.setText("Suelta para actualizar");
		header.setVisibility(View.GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, HEADER_HEIGHT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	private boolean atTop() {
		return refreshableView.getChildCount() == 0
				|| (refreshableView.getFirstVisiblePosition() == 0
						&& refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			downY = atTop() ? event.getY() : -1;
		return event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0 && event.getY() - downY > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? event.getY() : -1;
			return downY >= 0;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && !refreshing)
				header.setVisibility(event.getY() - downY > HEADER_HEIGHT ? View.VISIBLE : View.GONE);
			return downY >= 0;
		case MotionEvent.ACTION_UP:
			boolean pulled = downY >= 0 && event.getY() - downY > HEADER_HEIGHT;
			downY = -1;
			if (pulled && !refreshing) {
				refreshing = true;
				if (onRefreshListener != null)
					onRefreshListener.onRefresh();
			} else if (!refreshing)
				header.setVisibility(View.GONE);
			return pulled;
		}
		return false;
	}
}
