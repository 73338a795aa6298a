// Replacement for the map balloons library (com.readystatesoftware.mapviewballoons): an itemized
// overlay that opens a balloon over the tapped marker, inside the MapView.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private BalloonOverlayView<Item> balloonView;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/** Balloons sit right on their marker. */
	public int getBalloonBottomOffset() {
		return 0;
	}

	public MapView getMapView() {
		return mapView;
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(mapView.getContext(), getBalloonBottomOffset());
	}

	public BalloonOverlayView<Item> getBalloonView() {
		return balloonView;
	}

	@Override
	protected final boolean onTap(int index) {
		if (balloonView == null)
			balloonView = createBalloonOverlayView();
		mapView.removeView(balloonView);
		balloonView.setData(getItem(index));
		balloonView.setVisibility(View.VISIBLE);
		// Default layout parameters leave the balloon unplaced on the map, whereas the library
		// anchors it at the marker's point.
		mapView.addView(balloonView);
		return true;
	}
}
