// Stand-in for Google Maps v1 (com.google.android.maps): something drawn over a MapView.
package com.google.android.maps;

/**
 * No draw method, unlike the library's Overlay.
 */
public abstract class Overlay {
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
