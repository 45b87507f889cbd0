/*
 * Checks the map of search results. A search intent, either sent by the form or built here, makes
 * MapsActivity take its start from a geocoded address or from a location fix. It then sends a
 * products.json request to the test API server and pins the start and the offers, each pin with a
 * popup. Other tests cover the dialog shown when there is no location, the titles for empty and
 * failed searches, a result chosen from the list started for a result, and a producer page's link
 * to a single product. DeviceGeocoder.put gives the geocoder an answer for an address, and
 * productsRequest reads the last products request sent.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortator.android.host.ApiServer;
import com.dortator.android.host.DeviceGeocoder;
import com.dortator.android.host.Host;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MapsActivityTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A search as the form sends it, with no order box ticked. */
	private Intent search(String product, String address, String date) {
		// Uses the same extra keys that SearchActivity puts into its intent. A result count of ten
		// is what the form's basic mode resets to.
		return new Intent(app, MapsActivity.class).putExtra("Product", product).putExtra("Address", address)
				.putExtra("Date", date).putExtra("NoOfResults", 10);
	}

	private static MapView map(MapsActivity maps) {
		return maps.findViewById(R.id.mapView);
	}

	private static GeoPoint point(double lat, double lng) {
		// GeoPoint holds microdegrees, so the degrees are multiplied by a million, and the cast
		// truncates rather than rounds.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/** Taps just above the point, where a pin drawn at it stands. */
	private static void tap(MapView map, GeoPoint p) {
		Point px = map.getProjection().toPixels(p, null);
		long now = SystemClock.uptimeMillis();
		// Ten pixels above the point is where a pin's drawn body lies; a down event and an up
		// event at the same place make a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px.x, px.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px.x, px.y - 10, 0));
		Host.settle();
	}

	private static String popup(MapsActivity maps) {
		View note = maps.findViewById(R.id.popup_note);
		// Gives null when the popup note is missing or hidden, so a tap that hits nothing reads as
		// null.
		return note != null && note.isShown() ? ((TextView) note).getText().toString() : null;
	}

	private static String productsRequest() {
		// Keeps only the products.json requests and reduces them to the last one, or to "" when
		// none was sent.
		return ApiServer.requests.stream().filter(r -> r.contains("products.json")).reduce((a, b) -> b).orElse("");
	}

	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Before pressing a button, checks that the dialog is the one asking whether to show
		// results.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ask_to_show_results), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		Host.settle();
	}

	@Test
	public void aSearchFromTheFormPinsTheOffersAroundTheGeocodedAddress() throws Exception {
		DeviceGeocoder.put("Ilica 10, Zagreb", 45.813, 15.972);
		SearchActivity form = tab(0);
		((AutoCompleteTextView) form.findViewById(R.id.ac_product)).setText("Apple");
		form.findViewById(R.id.advanced_search).performClick();
		((EditText) form.findViewById(R.id.address)).setText("Ilica 10, Zagreb");
		form.findViewById(R.id.order_by_cheapest).performClick();
		((RadioGroup) form.findViewById(R.id.no_of_results)).check(R.id.no_of_results_three);
		form.findViewById(R.id.search).performClick();

		MapsActivity maps = open(nextStarted(form));
		assertEquals("Products found", maps.getTitle().toString());
		// The geocoded address goes into loc with its comma encoded as %2C; product_id is empty
		// because the product was typed.
		assertTrue(productsRequest(), productsRequest().startsWith("/api/android/products.json?product=Apple&product_id=&loc=45.813%2C15.972&date="));
		// The order parameter has two entries, matching the two ticked boxes: closest, which the
		// form ticks by default, and cheapest, which was clicked. r carries the three results
		// chosen.
		assertTrue(productsRequest(), productsRequest().endsWith("&order=c%2Cch&r=3&v=2&key=0xDEAD"));
		// One overlay for the start and one for each of the three results.
		assertEquals("the start and three pins", 4, map(maps).getOverlays().size());
	}

	@Test
	public void theChosenResultTheTappedPinAndTheStartShowTheirPopups() throws Exception {
		DeviceGeocoder.put("Karlovac", 45.487, 15.548);
		MapsActivity maps = open(search("Apple", "Karlovac", "2026-12-16").putExtra("OrderByClosest", true));
		maps.findViewById(R.id.show_results).performClick();
		// show_results starts the list for a result; the test captures that intent and opens the
		// list itself.
		Intent listIntent = shadowOf(maps).getNextStartedActivityForResult().intent;
		MapsProductsListActivity list = open(listIntent);
		assertEquals(10, list.getListView().getCount());
		click(list.getListView(), 0);
		// Passes the list's result code back to the map without a data intent; the map then shows
		// the popup of the first listed result.
		shadowOf(maps).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
		Host.settle();
		assertEquals("Gala\nJastrebarsko, Ulica 9\n\nMon-Fri 7-15\n", popup(maps));

		// A tap on another pin moves the popup to that pin, a tap on the start shows its label,
		// and a tap on empty map hides the popup.
		tap(map(maps), point(46.029, 15.91));
		assertEquals("Apple\nZabok, Ulica 11\n\nFri-Sun 9-13\n", popup(maps));
		tap(map(maps), point(45.487, 15.548));
		assertEquals("Start address", popup(maps));
		tap(map(maps), point(45.0, 17.0));
		assertEquals(null, popup(maps));

		maps.findViewById(R.id.center_me).performClick();
		Host.settle();
		Point start = map(maps).getProjection().toPixels(point(45.487, 15.548), null);
		// center_me puts the start at the middle of the map; one pixel of tolerance covers the
		// rounding of half the width and height.
		assertTrue(Math.abs(start.x - map(maps).getWidth() / 2) <= 1 && Math.abs(start.y - map(maps).getHeight() / 2) <= 1);
	}

	@Test
	public void withoutAnAddressTheFirstFixIsTheStart() throws Exception {
		MapsActivity maps = open(search("Apple", "", "2026-12-16"));
		// With an empty address the map waits for a fix and is titled as still searching.
		assertEquals("Searching…", maps.getTitle().toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.487);
		fix.setLongitude(15.548);
		fix.setTime(System.currentTimeMillis());
		// The simulated GPS fix becomes the start; Host.await is given the condition that the
		// title shows the results.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		assertTrue(Host.await(() -> "Products found".equals(maps.getTitle().toString())));
		assertTrue(productsRequest().contains("&loc=45.487%2C15.548&"));
		tap(map(maps), point(45.487, 15.548));
		assertEquals("I'm here", popup(maps));
	}

	@Test
	public void withNoLocationTheDialogAsksWhetherToSearchWithoutIt() throws Exception {
		LocationManager lm = app.getSystemService(LocationManager.class);
		// With every provider disabled no fix can come, so the map asks whether to search without
		// a location.
		for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
		MapsActivity maps = open(search("Apple", "", "2026-12-16"));
		answer(DialogInterface.BUTTON_POSITIVE);
		// A search without a location sends loc=-1.
		assertTrue(productsRequest().contains("&loc=-1&"));
		assertEquals("Products found", maps.getTitle().toString());
		maps.findViewById(R.id.center_me).performClick();
		// With no start, center_me only shows the unknown-location toast.
		assertEquals(app.getString(R.string.unknown_location), ShadowToast.getTextOfLatestToast());

		// "Nowhere" has no DeviceGeocoder entry, so the same dialog appears, and declining it
		// finishes the activity.
		MapsActivity unknownAddress = open(search("Apple", "Nowhere", "2026-12-16"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(unknownAddress.isFinishing());
	}

	@Test
	public void anEmptyAnswerAndAnErrorSayTheirTitles() throws Exception {
		DeviceGeocoder.put("Karlovac", 45.487, 15.548);
		// The server's answer for Strawberry is empty, so the title says so and show_results only
		// shows a toast.
		MapsActivity none = open(search("Strawberry", "Karlovac", "2026-12-16"));
		assertEquals("No products found", none.getTitle().toString());
		none.findViewById(R.id.show_results).performClick();
		assertEquals(app.getString(R.string.no_products_found), ShadowToast.getTextOfLatestToast());

		// A malformed date makes the search fail, which gives the Error title and an error toast.
		MapsActivity error = open(search("Apple", "Karlovac", "2026-xii-16"));
		assertEquals("Error", error.getTitle().toString());
		error.findViewById(R.id.show_results).performClick();
		assertEquals(app.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProductLinkOnAProducersPageShowsThatProductAlone() throws Exception {
		ProducerInfoActivity page = open(new Intent(app, ProducerInfoActivity.class).putExtra("ProducerID", 1L));
		((LinearLayout) page.findViewById(R.id.other_products_layout)).getChildAt(1).performClick();
		MapsActivity maps = open(nextStarted(page));
		assertEquals("Jabuka", maps.getTitle().toString());
		assertEquals(1, map(maps).getOverlays().size());
		// The overlay keeps its point in the field mGeoPoint, so ReflectionHelpers reads it.
		GeoPoint pin = ReflectionHelpers.getField(map(maps).getOverlays().get(0), "mGeoPoint");
		assertEquals(45813000, pin.getLatitudeE6());
		assertEquals(15972000, pin.getLongitudeE6());
		// A single product has no result list, so show_results is hidden.
		assertEquals(View.GONE, maps.findViewById(R.id.show_results).getVisibility());
	}
}
