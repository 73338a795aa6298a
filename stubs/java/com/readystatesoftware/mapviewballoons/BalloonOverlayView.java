// Replacement for the map balloons library (com.readystatesoftware.mapviewballoons): the balloon
// view shown over a tapped marker. Subclasses build its content and fill it from the item.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private final LinearLayout layout;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(0, 0, 0, balloonBottomOffset);
		layout = new LinearLayout(context);
		setupView(context, layout);
		addView(layout);
	}

	/**
	 * Empty here; the library's default shows the item's title and snippet.
	 */
	protected void setupView(Context context, ViewGroup parent) {
	}

	protected void setBalloonData(Item item, ViewGroup parent) {
	}

	public void setData(Item item) {
		setBalloonData(item, layout);
	}
}
