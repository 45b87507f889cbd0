package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.dortator.android.app.database.sqlite.Product;
import com.dortator.android.host.ApiServer;
import com.dortator.android.host.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SearchSyncTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences preferences() {
		return app.getSharedPreferences("SearchActivity", 0);
	}

	private String products() {
		Product db = new Product(app);
		String names = Arrays.toString(db.fetchAllProductsAsArray(null));
		db.close();
		return names;
	}

	/** A catalogue synced before, in the language and up to the stamp given. */
	private void syncedBefore(String language, String stamp, int id, String name) {
		preferences().edit().putString("language", language).putString("lastUpdated", stamp).commit();
		Product helper = new Product(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("subcategory_id", 5);
		row.put("name", name);
		db.insert("product", null, row);
		helper.close();
	}

	@Test
	public void syncFillsTheCatalogueAndBindsTheFormAfterALocationWarning() {
		LocationManager lm = app.getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
		startMain();
		boolean warned = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			warned |= d.isShowing() && app.getString(R.string.location_error).equals(shadowOf((AlertDialog) d).getMessage());
		}
		assertTrue(warned);

		assertEquals("[Apple, Carrot, Cottage cheese, Lettuce, Pear, Raspberry, Strawberry]", products());
		assertEquals("3", preferences().getString("lastUpdated", null));
		assertEquals("en", preferences().getString("language", null));
		SearchActivity search = (SearchActivity) main.getCurrentActivity();
		assertEquals(7, ((AutoCompleteTextView) search.findViewById(R.id.ac_product)).getAdapter().getCount());
		Spinner category = search.findViewById(R.id.product_category);
		Spinner subcategory = search.findViewById(R.id.product_subcategory);
		Spinner product = search.findViewById(R.id.product);
		assertEquals(4, category.getCount());
		search.findViewById(R.id.ac_spnr_switch).performClick();
		category.setSelection(1);
		Host.settle();
		assertEquals(2, subcategory.getCount());
		assertEquals(2, product.getCount());
	}

	@Test
	public void aScreenClosedBeforeItsSyncEndsLeavesTheSyncToTheNextStart() {
		PausedExecutorService sync = holdBackgroundWork();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		startMain();
		sync.runAll();
		Host.settle();
		assertEquals("[Apple, Carrot, Cottage cheese, Lettuce, Pear, Raspberry, Strawberry]", products());
	}

	@Test
	public void aLaterSyncAppliesOnlyTheChangesAfterTheStoredStamp() {
		syncedBefore("en", "2", 8, "Hard cheese");
		syncedBefore("en", "2", 99, "Quince");
		startMain();
		assertTrue(ApiServer.requests.contains("/api/android/sync-products.json?last-updated=2&lang=en&v=2&key=0xDEAD"));
		assertEquals("[Quince]", products());
		assertEquals("3", preferences().getString("lastUpdated", null));
	}

	@Test
	public void aLanguageChangeClearsTheCatalogueFirst() {
		syncedBefore("hr", "3", 99, "Dunja");
		startMain();
		assertTrue(ApiServer.requests.contains("/api/android/sync-products.json?last-updated=0&lang=en&v=2&key=0xDEAD"));
		assertEquals("[Apple, Carrot, Cottage cheese, Lettuce, Pear, Raspberry, Strawberry]", products());
	}
}
