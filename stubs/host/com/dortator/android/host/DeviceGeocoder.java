/*
 * Host side, not app code: the device's geocoder. Robolectric's own answers only the asynchronous
 * call, so the synchronous getFromLocationName that the app uses would wait until it times out.
 * This one answers it at once from the places a test or a run has put; an unknown name has no
 * match. Registered in robolectric.properties.
 */
package com.dortator.android.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class DeviceGeocoder {

	private static final Map<String, Address> sPlaces = new HashMap<>();

	public static void put(String name, double latitude, double longitude) {
		Address address = new Address(Locale.getDefault());
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		sPlaces.put(name, address);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		Address address = sPlaces.get(locationName);
		return address == null || maxResults < 1 ? Collections.<Address>emptyList() : Collections.singletonList(address);
	}

	@Resetter
	public static void reset() {
		sPlaces.clear();
	}
}
