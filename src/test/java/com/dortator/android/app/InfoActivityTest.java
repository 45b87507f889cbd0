/*
 * Walks the Info tab (tab 4) through its menu tree. A row opens a submenu, a leaf row opens its
 * link through ACTION_VIEW or a text page, and the back key climbs one level, finishing the
 * activity at the top. A header view above the list takes position 0, so the rows start at
 * position 1, and it opens InfoDortatorActivity. Rows are read as the adapter's items, at the same
 * positions the clicks use.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class InfoActivityTest extends AppTest {

	/**
	 * Sends the back key straight to onKeyDown, which InfoActivity treats as a step up the tree.
	 */
	private static void back(InfoActivity info) {
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String row(ListView list, int position) {
		return list.getAdapter().getItem(position).toString();
	}

	@Test
	public void theMenuTreeGoesDownAndBackUpAndLeavesOpenTheirLinks() {
		InfoActivity info = tab(4);
		ListView list = info.getListView();
		String[] urls = info.getResources().getStringArray(R.array.dortator_urls);
		assertEquals("Info", main.getTitle().toString());
		// One header row plus six top-level rows.
		assertEquals(7, list.getCount());

		click(list, 1);
		assertEquals("Web site", row(list, 1));
		click(list, 5);
		Intent intent = nextStarted(info);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Position 5 is the fifth submenu entry, so its link is dortator_urls[4].
		assertEquals(urls[4], intent.getDataString());

		// Opening a link leaves the menu at the same level, so a single back returns to the top,
		// where Hrvatska is row 3.
		back(info);
		assertEquals("Hrvatska", row(list, 3));
		click(list, 3);
		click(list, 2);
		assertEquals("Poreč", row(list, 3));
		click(list, 3);
		// Position 3 is the third entry at this level, so its link is culture_urls[2].
		assertEquals(info.getResources().getStringArray(R.array.culture_urls)[2], nextStarted(info).getDataString());

		// Each back climbs one level: first to Hrvatska's level, where Nature is row 1, then to
		// the top, and the third back finishes the activity.
		back(info);
		assertEquals("Nature", row(list, 1));
		back(info);
		assertEquals("Dortator", row(list, 1));
		back(info);
		assertTrue(info.isFinishing());
	}

	@Test
	public void aboutUsOpensAsATextPage() throws Exception {
		InfoActivity info = tab(4);
		click(info.getListView(), 1);
		// The About us leaf opens a TextActivity, which receives the title and text as extras.
		click(info.getListView(), 6);
		TextActivity page = open(nextStarted(info));
		assertEquals("About us", page.getTitle().toString());
		assertEquals(page.getString(R.string.about_us_text), ((TextView) page.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void theHeaderOpensTheInfoPage() throws Exception {
		InfoActivity info = tab(4);
		ListView list = info.getListView();
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		Intent intent = nextStarted(info);
		assertEquals(InfoDortatorActivity.class.getName(), intent.getComponent().getClassName());
		InfoDortatorActivity page = open(intent);
		// The page only has to have shown its content view.
		assertTrue(page.findViewById(android.R.id.content).isShown());
	}
}
