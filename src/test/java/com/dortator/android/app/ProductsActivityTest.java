/*
 * Walks the Products tab (tab 1). Categories, subcategories and products come from the synced
 * catalogue, the title names each level, and the back key climbs one level, finishing the activity
 * at the top. Picking a product loads its producers from producers.json ten to a page as the list
 * scrolls to its end, and a short page ends the loading; a producer row opens
 * ProducerInfoActivity. Further tests cover a product changed while its producers are still
 * loading, and a product that has no producers.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortator.android.host.ApiServer;
import com.dortator.android.host.Host;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;

public class ProductsActivityTest extends AppTest {

	private static String row(ListView list, int position) {
		// Reads a row's text from the view the adapter builds for it; position 0 is the first row.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static void back(ProductsActivity products) {
		products.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		Host.settle();
	}

	/**
	 * Counts every producers.json request the server has received.
	 */
	private static long producerRequests() {
		return ApiServer.requests.stream().filter(r -> r.contains("producers.json")).count();
	}

	@Test
	public void categoriesSubcategoriesAndProductsComeFromTheSyncedCatalogueAndBackClimbs() {
		ProductsActivity products = tab(1);
		ListView list = products.getListView();
		assertEquals("Product categories", main.getTitle().toString());
		// The rows are Dairy, Fruit, Honey and Vegetables, so position 1 is Fruit.
		assertEquals("Dairy Fruit Honey Vegetables", row(list, 0) + " " + row(list, 1) + " " + row(list, 2) + " " + row(list, 3));
		click(list, 1);
		assertEquals("Product subcategories", main.getTitle().toString());
		assertEquals("Berries", row(list, 0));
		click(list, 1);
		assertEquals("Products", main.getTitle().toString());
		assertEquals("Apple Pear", row(list, 0) + " " + row(list, 1));
		back(products);
		// Back returns to Fruit's subcategories, where Pome fruit is row 1.
		assertEquals("Pome fruit", row(list, 1));
		back(products);
		// Position 2 is Honey, which has no subcategories.
		click(list, 2);
		assertEquals("No subcategories", main.getTitle().toString());
		// From the empty level, one back reaches the categories and the next back finishes the
		// activity.
		back(products);
		back(products);
		assertTrue(products.isFinishing());
	}

	@Test
	public void producersLoadTenAPageAsTheListScrollsAndOpenTheirPage() {
		ProductsActivity products = tab(1);
		ListView list = products.getListView();
		click(list, 1);
		click(list, 1);
		click(list, 0);
		assertEquals("Producers", main.getTitle().toString());
		assertEquals(10, list.getCount());
		// The first page request carries p=1 and the product's id.
		assertTrue(ApiServer.requests.contains("/api/android/producers.json?p=1&product-id=1&v=2&key=0xDEAD"));
		scrollToEnd(list);
		// The second page brings one producer, making eleven in all.
		assertEquals(11, list.getCount());
		scrollToEnd(list);
		// A page shorter than ten is taken as the last, so scrolling again sends no third request.
		assertEquals("a short page is the last", 2, producerRequests());

		click(list, 10);
		Intent intent = nextStarted(products);
		assertEquals(ProducerInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The row passes its producer's id to the page as ProducerID.
		assertEquals(9L, intent.getLongExtra("ProducerID", -1));
	}

	@Test
	public void aProductPickedWhileAnotherOnesProducersLoadListsOnlyItsFirstPage() {
		ProductsActivity products = tab(1);
		ListView list = products.getListView();
		click(list, 1);
		click(list, 1);
		// With the fetches held, the first product's producers are still pending when the test
		// goes back and picks the other product.
		PausedExecutorService fetches = holdBackgroundWork();
		click(list, 1);
		back(products);
		click(list, 0);
		fetches.runAll();
		Host.settle();
		assertEquals(10, list.getCount());
		assertEquals("Producers", main.getTitle().toString());
		// Both held fetches have run, yet the list holds a single page of ten and no p=2 request
		// went out.
		assertEquals(0, ApiServer.requests.stream().filter(r -> r.contains("p=2&")).count());

		// The list's adapter changes only with the notice that the list reads it by.
		scrollToEnd(list);
		// Scrolling to the end queued the next page, and running it adds one producer.
		fetches.runAll();
		assertEquals(list.getCount(), list.getAdapter().getCount());
		Host.settle();
		assertEquals(11, list.getCount());
	}

	@Test
	public void aProductWithoutProducersSaysSoAndIsAskedOnce() {
		ProductsActivity products = tab(1);
		ListView list = products.getListView();
		// Position 0 under Fruit is Berries; the first product there has no producers.
		click(list, 1);
		click(list, 0);
		click(list, 0);
		assertEquals("No producers", main.getTitle().toString());
		// After an empty answer, scrolling to the end sends no further request.
		scrollToEnd(list);
		assertEquals(1, producerRequests());
	}
}
