/*
 * A ViewGroup that sizes every child to its own full size and lays them out in a row, one width
 * apart, showing a screen by scrolling to screen times width. onInterceptTouchEvent claims a
 * gesture once it turns horizontal. onTouchEvent then drags the content with the finger and, on
 * release, picks the neighbouring screen if the drag went past a quarter width. setCurrentScreen
 * clamps the index, animates through the Scroller that computeScroll advances, and notifies the
 * listener of a change.
 */
package com.gartanor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its children side by side, one screen wide each; a horizontal swipe moves to the next or
 * the previous screen, and the listener hears of each screen reached.
 */
public final class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private OnScreenSwitchListener onScreenSwitchListener;
	/**
	 * Index of the shown screen; onLayout uses it to restore the scroll position after a layout.
	 */
	private int currentScreen;
	private float downX, downY, lastX;
	private boolean dragging;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	public void setCurrentScreen(int screen, boolean animate) {
		// Clamped to the children: with 3 children, 5 becomes 2 and -1 becomes 0; with no children
		// the result is 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int target = screen * getWidth();
		// Stops any running scroll, so the new one starts from the current scrollX.
		scroller.forceFinished(true);
		if (animate)
			scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 300);
		else
			scrollTo(target, 0);
		invalidate();
		// The listener hears only of a change, so snapping back to the same screen is silent.
		if (screen != currentScreen) {
			currentScreen = screen;
			if (onScreenSwitchListener != null)
				onScreenSwitchListener.onScreenSwitched(screen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the pager's measured size.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width; at width 480, the second child covers 480 to
			// 960.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Left alone while an animation runs; otherwise it realigns to the current screen after a
		// size change.
		if (scroller.isFinished())
			scrollTo(currentScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the scroller's position and asks for another frame until the scroll
		// finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - downX);
			// Recomputed on every move: past the touch slop and more horizontal than vertical. For
			// example, with a slop of 16, dx 20 and dy 5 intercept, while mostly vertical moves
			// stay with the children.
			dragging = dx > touchSlop && dx > Math.abs(event.getY() - downY);
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			// Returning true on DOWN keeps the rest of the gesture coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Scrolls against the finger: a 10-pixel move to the left raises scrollX by 10.
			scrollBy((int) (lastX - event.getX()), 0);
			lastX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float moved = downX - event.getX();
			int screen = currentScreen;
			// moved is positive for a leftward swipe; at width 480, a move of 130 passes 120 and
			// goes to the next screen.
			if (moved > getWidth() / 4f)
				screen++;
			else if (moved < -getWidth() / 4f)
				screen--;
			dragging = false;
			setCurrentScreen(screen, true);
			return true;
		}
		return false;
	}
}
