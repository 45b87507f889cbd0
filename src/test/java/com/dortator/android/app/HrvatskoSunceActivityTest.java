/*
 * Checks that tab 2 sets the Hrvatsko sunce title, shows the producers label and lists the
 * producers' names one to a line.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class HrvatskoSunceActivityTest extends AppTest {

	@Test
	public void listsTheLabelsProducersOneALine() {
		HrvatskoSunceActivity tab = tab(2);
		assertEquals("Hrvatsko sunce", main.getTitle().toString());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.hr_sunce_producers_label).getVisibility());
		// Every name is followed by its own newline, the last one included.
		assertEquals("OPG Horvat\nOPG Babić\nOPG Novak\nOPG Tomić\n",
				((TextView) tab.findViewById(R.id.hr_sunce_producers)).getText().toString());
	}
}
