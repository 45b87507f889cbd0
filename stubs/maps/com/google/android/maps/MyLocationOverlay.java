/*
 * Stand-in for the Google Maps API v1 add-on, which no registry serves: only the members that
 * MapsActivity calls. No tiles are drawn; positions follow a Web Mercator projection.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device's location through the LocationManager's enabled providers.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private boolean mEnabled;
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	/** Returns whether any provider was enabled to give fixes. */
	public synchronized boolean enableMyLocation() {
		List<String> providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (mLastFix == null && last != null) onLocationChanged(last);
		}
		mEnabled = !providers.isEmpty();
		return mEnabled;
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
		mEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	public GeoPoint getMyLocation() {
		Location fix = mLastFix;
		return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/** Runs the runnable on its own thread once there is a fix: at once when there is one. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLastFix != null) {
			new Thread(runnable).start();
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		mLastFix = location;
		for (Runnable runnable : mFirstFixRunnables) {
			new Thread(runnable).start();
		}
		mFirstFixRunnables.clear();
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = mLastFix;
		if (fix != null) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	}
}
