/*
 * Stand-in for the Google Maps API v1 add-on, which no registry serves: only the members that
 * MapsActivity calls. No tiles are drawn; positions follow a Web Mercator projection.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Drawn over the map on every draw; a tap on the map is offered to it. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
