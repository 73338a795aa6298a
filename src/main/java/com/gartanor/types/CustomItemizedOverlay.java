/*
 * A marker layer backed by a plain list. addOverlay appends an item and calls populate, after
 * which the base class reads the markers back through size and createItem by index. Tapping a
 * marker opens a balloon built by createBalloonOverlayView.
 */
package com.gartanor.types;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

// Capa de marcadores de locales; al pulsar uno se abre su globo (CustomBalloonOverlayView)
public class CustomItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<CustomOverlayItem> {

	/**
	 * List order is the index createItem serves; populate must follow every change so the base
	 * class rereads the size.
	 */
	private ArrayList<CustomOverlayItem> overlays = new ArrayList<CustomOverlayItem>();

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom anchors the marker's bottom centre at its GeoPoint.
		super(boundCenterBottom(defaultMarker), mapView);
	}

	public void addOverlay(CustomOverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	@Override
	protected CustomOverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected BalloonOverlayView<CustomOverlayItem> createBalloonOverlayView() {
		// Built with the map's context and the base class's bottom offset, so the balloon sits
		// above the marker.
		return new CustomBalloonOverlayView<CustomOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
	}
}
