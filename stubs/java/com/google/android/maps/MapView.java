// Stand-in for Google Maps v1 (com.google.android.maps): a plain view that draws no map; it keeps
// its overlays and its controller's state, and hands a tap to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	/**
	 * Neither a MapActivity host nor an API key is checked, unlike the library's MapView.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** There is no map to zoom by hand here. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Taps a point: each overlay, topmost first, may take it. */
	public boolean tap(GeoPoint point) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(point, this))
				return true;
		return false;
	}
}
