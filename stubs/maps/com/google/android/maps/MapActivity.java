/*
 * Stand-in for the Google Maps API v1 add-on, which no registry serves: only the members that
 * MapsActivity calls. No tiles are drawn; positions follow a Web Mercator projection.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
