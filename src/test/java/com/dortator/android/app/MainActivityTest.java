/*
 * Checks the main tab host. It has five labelled tabs in the tab_indicator_text colour, the window
 * title follows the current tab, and the selected tab is drawn with list_item_background while the
 * other tabs use tab_background. Choosing the info item from the options menu starts
 * AppInfoActivity.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends AppTest {

	/**
	 * Uses Robolectric's shadow to report which drawable resource the background was built from,
	 * so the test can compare resource ids.
	 */
	private static int backgroundOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void opensWithFiveColouredTabsAndTheHighlightFollowsTheSelection() {
		startMain();
		TabWidget widget = main.getTabHost().getTabWidget();
		String[] labels = {"Search", "Products", "Hrvatsko sunce", "Current offers", "Info"};
		assertEquals(labels.length, widget.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			TextView title = widget.getChildAt(i).findViewById(android.R.id.title);
			assertEquals(labels[i], title.getText().toString());
			assertEquals(main.getResources().getColorStateList(R.color.tab_indicator_text).getDefaultColor(),
					title.getTextColors().getDefaultColor());
		}
		assertEquals("Search", main.getTitle().toString());
		// The first tab is selected at start, so it carries the highlight.
		assertEquals(R.drawable.list_item_background, backgroundOf(widget.getChildAt(0)));

		tab(2);
		assertEquals("Hrvatsko sunce", main.getTitle().toString());
		// After the move to tab 2, the first tab is back on the plain background and tab 2 is
		// highlighted.
		assertEquals(R.drawable.tab_background, backgroundOf(widget.getChildAt(0)));
		assertEquals(R.drawable.list_item_background, backgroundOf(widget.getChildAt(2)));
	}

	@Test
	public void menuItemInfoOpensTheAppInfo() throws Exception {
		startMain();
		// The activity fills a RoboMenu, and the test looks the item up in it, so no real options
		// menu has to open.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_item_info));
		Intent intent = nextStarted(main);
		assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(open(intent).findViewById(android.R.id.content));
	}
}
