/*
 * An OverlayItem that also carries an image URL string, kept as given and returned unchanged;
 * point, title and snippet go to the base class.
 */
package com.gartanor.types;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

// Marcador de un local en el mapa: el snippet lleva las estrellas ("-1" sin valoracion)
public class CustomOverlayItem extends OverlayItem {

	private String imageURL;

	public CustomOverlayItem(GeoPoint point, String title, String snippet, String imageURL) {
		super(point, title, snippet);
		this.imageURL = imageURL;
	}

	public String getImageURL() {
		return imageURL;
	}
}
