/*
 * Checks the search form on tab 0. The product is either typed into an autocomplete or picked
 * through category and subcategory spinners, and ac_spnr_switch flips between the two inputs. The
 * advanced section adds an address, a date, order boxes and a result count, and search starts
 * MapsActivity with all of them as extras. The tests also cover the toast for an empty product, a
 * typed product while the catalogue sync is held, the date picker, the mutually exclusive cheapest
 * and most expensive boxes, and basic search resetting the advanced inputs.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortator.android.host.Host;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

	/**
	 * The form under test; each test sets it from tab(0) before using the helpers below.
	 */
	private SearchActivity search;

	/**
	 * Unlike AppTest.click, this clicks a form view by its id, then settles.
	 */
	private void click(int id) {
		search.findViewById(id).performClick();
		Host.settle();
	}

	private boolean checked(int id) {
		return ((CheckBox) search.findViewById(id)).isChecked();
	}

	private int visibility(int id) {
		return search.findViewById(id).getVisibility();
	}

	@Test
	public void searchOpensTheMapWithTheFormAsExtras() {
		search = tab(0);
		((AutoCompleteTextView) search.findViewById(R.id.ac_product)).setText("Apple");
		click(R.id.advanced_search);
		((EditText) search.findViewById(R.id.address)).setText("Ilica 10, Zagreb");
		click(R.id.order_by_cheapest);
		((RadioGroup) search.findViewById(R.id.no_of_results)).check(R.id.no_of_results_three);
		click(R.id.search);
		Intent intent = nextStarted(search);
		assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Apple", intent.getStringExtra("Product"));
		// A typed product carries no id, so the default -1 comes back.
		assertEquals(-1, intent.getLongExtra("ProductId", -1));
		assertEquals("Ilica 10, Zagreb", intent.getStringExtra("Address"));
		// The date is sent as year-month-day, with a month and day of one or two digits.
		assertTrue(intent.getStringExtra("Date").matches("\\d{4}-\\d{1,2}-\\d{1,2}"));
		// Closest stays ticked even though only cheapest was clicked.
		assertTrue(intent.getBooleanExtra("OrderByClosest", false));
		assertTrue(intent.getBooleanExtra("OrderByCheapest", false));
		assertFalse(intent.getBooleanExtra("OrderByExpensive", true));
		assertEquals(3, intent.getIntExtra("NoOfResults", 0));

		click(R.id.ac_spnr_switch);
		Spinner category = search.findViewById(R.id.product_category);
		Spinner subcategory = search.findViewById(R.id.product_subcategory);
		// Each selection is settled before the next so the subcategory spinner can refill; the
		// pick resolves to Apple with ProductId 1.
		category.setSelection(1);
		Host.settle();
		subcategory.setSelection(1);
		Host.settle();
		click(R.id.search);
		intent = nextStarted(search);
		assertEquals("Apple", intent.getStringExtra("Product"));
		assertEquals(1L, intent.getLongExtra("ProductId", -1));
	}

	@Test
	public void anEmptyProductIsNotSearched() {
		search = tab(0);
		click(R.id.search);
		assertEquals(search.getString(R.string.product_not_selected), ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(search));
	}

	@Test
	public void aProductTypedWhileTheSyncRunsIsSearched() {
		// Background work is held from before the tab opens, so the catalogue sync does not
		// finish.
		PausedExecutorService sync = holdBackgroundWork();
		search = tab(0);
		((AutoCompleteTextView) search.findViewById(R.id.ac_product)).setText("Apple");
		click(R.id.search);
		// A typed product needs no synced data.
		assertEquals("Apple", nextStarted(search).getStringExtra("Product"));
		click(R.id.ac_spnr_switch);
		// Without the sync the spinners have nothing to pick from, so search refuses.
		click(R.id.search);
		assertEquals(search.getString(R.string.product_not_selected), ShadowToast.getTextOfLatestToast());
		sync.runAll();
		Host.settle();
	}

	@Test
	public void theSwitchFlipsTheInputsAndTheDatePickerSetsTheDate() {
		search = tab(0);
		click(R.id.ac_spnr_switch);
		assertEquals(View.VISIBLE, visibility(R.id.product_select_layout));
		assertEquals(View.GONE, visibility(R.id.product_ac_layout));
		click(R.id.ac_spnr_switch);
		assertEquals(View.VISIBLE, visibility(R.id.product_ac_layout));
		assertEquals(View.GONE, visibility(R.id.product_select_layout));

		click(R.id.advanced_search);
		click(R.id.btn_date);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, as in Calendar.
		dialog.updateDate(2027, 0, 15);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("Jan 15, 2027", ((TextView) search.findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void cheapestAndMostExpensiveExcludeEachOtherAndBasicResetsTheForm() {
		search = tab(0);
		click(R.id.advanced_search);
		assertEquals(View.VISIBLE, visibility(R.id.advanced_search_layout));
		// The advanced_search button is hidden while its section shows.
		assertEquals(View.GONE, visibility(R.id.advanced_search));
		click(R.id.order_by_cheapest);
		// Ticking most expensive unticks cheapest, and ticking cheapest again unticks most
		// expensive.
		click(R.id.order_by_expensive);
		assertFalse(checked(R.id.order_by_cheapest));
		click(R.id.order_by_cheapest);
		assertFalse(checked(R.id.order_by_expensive));
		assertTrue(checked(R.id.order_by_cheapest));

		((EditText) search.findViewById(R.id.address)).setText("Ilica 10, Zagreb");
		click(R.id.order_by_closest);
		// Basic search hides the section, clears the address, leaves closest as the only ticked
		// order and resets the result count to ten.
		click(R.id.basic_search);
		assertEquals(View.GONE, visibility(R.id.advanced_search_layout));
		assertEquals(View.VISIBLE, visibility(R.id.advanced_search));
		assertEquals("", ((EditText) search.findViewById(R.id.address)).getText().toString());
		assertTrue(checked(R.id.order_by_closest));
		assertFalse(checked(R.id.order_by_cheapest));
		assertEquals(R.id.no_of_results_ten, ((RadioGroup) search.findViewById(R.id.no_of_results)).getCheckedRadioButtonId());
	}
}
