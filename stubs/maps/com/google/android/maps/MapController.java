/*
 * Stand-in for the Google Maps API v1 add-on, which no registry serves: only the members that
 * MapsActivity calls. No tiles are drawn; positions follow a Web Mercator projection.
 */
package com.google.android.maps;

/** Moves the centre and the zoom of its MapView. */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, mMapView.mZoom);
	}

	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.mCenterLat, mMapView.mCenterLng, Math.max(1, Math.min(21, zoomLevel)));
		return mMapView.mZoom;
	}
}
