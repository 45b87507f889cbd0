/*
 * Checks the producer page that ProducerInfoActivity builds from the ProducerID in its intent.
 * Producer 1 fills every field, shows the Hrvatsko sunce label and lists other products. Producer
 * 2 has empty fields and a grade of nought, and those rows are hidden while its contact still
 * shows. Pages are opened through AppTest.open, which settles their background work before the
 * views are read.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProducerInfoActivityTest extends AppTest {

	private static ProducerInfoActivity producer(long id) throws Exception {
		// ProducerID is read as a long extra, so the id is passed as a long.
		return open(new Intent(RuntimeEnvironment.getApplication(), ProducerInfoActivity.class)
				.putExtra("ProducerID", id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void showsTheProducerWithItsOtherProducts() throws Exception {
		ProducerInfoActivity page = producer(1);
		assertEquals("OPG Horvat", text(page, R.id.producer_text));
		assertEquals("12345678901", text(page, R.id.oib_text));
		// Phone and e-mail share one text view, one to a line.
		assertEquals("01 111 1111\nhorvat@opg.example", text(page, R.id.contact_text));
		assertEquals("Ilica 10, Zagreb", text(page, R.id.address_text));
		assertEquals("Mon-Fri 8-16\nSat 8-12", text(page, R.id.business_hours_text));
		assertEquals("4.5", text(page, R.id.grade_text));
		assertEquals("Apples and pears from our own orchard.", text(page, R.id.description_text));
		assertEquals(View.VISIBLE, visibility(page, R.id.hr_sunce_text));
		LinearLayout others = page.findViewById(R.id.other_products_layout);
		assertEquals(View.VISIBLE, others.getVisibility());
		// Jabuka is child 1, the view that MapsActivityTest taps to open that product on its own.
		assertEquals("Jabuka", ((TextView) others.getChildAt(1)).getText().toString());
		assertEquals(3, others.getChildCount());
	}

	@Test
	public void emptyFieldsAndANoughtGradeHideTheirRows() throws Exception {
		ProducerInfoActivity page = producer(2);
		// The producer's own row stays visible even though some of its fields are empty.
		assertEquals(View.VISIBLE, visibility(page, R.id.producer_layout));
		assertEquals("01 222 2222\nkovacevic@opg.example", text(page, R.id.contact_text));
		// A grade of nought hides the grade row, and an empty description hides the description
		// row in the same way.
		assertEquals(View.GONE, visibility(page, R.id.grade_layout));
		assertEquals(View.GONE, visibility(page, R.id.description_layout));
		assertEquals(View.GONE, visibility(page, R.id.hr_sunce_text));
	}
}
