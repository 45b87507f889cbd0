/*
 * Stand-in for the Google Maps API v1 add-on, which no registry serves: only the members that
 * MapsActivity calls. No tiles are drawn; positions follow a Web Mercator projection.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts between points and the MapView's pixels for its current centre, zoom and size. */
public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	private double worldSize() {
		return 256 * Math.pow(2, mMapView.mZoom);
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - worldX(mMapView.mCenterLng) + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - worldY(mMapView.mCenterLat) + mMapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = x - mMapView.getWidth() / 2.0 + worldX(mMapView.mCenterLng);
		double wy = y - mMapView.getHeight() / 2.0 + worldY(mMapView.mCenterLat);
		double lng = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
