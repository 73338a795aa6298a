// Stand-in for Google Maps v1 (com.google.android.maps): keeps the centre and span it is given.
package com.google.android.maps;

public class MapController {
	private GeoPoint center;
	private int latSpanE6;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	/**
	 * The longitude span is dropped; the library zooms to fit both spans.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latSpanE6;
	}
}
