/*
 * Checks the current-offers tab (tab 3). Its list shows a header row and offers ten to a page,
 * loads the next page when the list scrolls to its end, and opens an offer page whose abstract is
 * bold and whose text carries a link. The header opens the producers' ads, where the first three
 * image views get pictures and open their links. On an ldpi screen the ads page titles itself "No
 * recommendations". Each test shows a tab, starts the intent that a click asked for through
 * AppTest.open, and settles background work with Host.settle before it reads views.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortator.android.host.Host;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;

public class CurrentOffersActivityTest extends AppTest {

	/**
	 * Clicks the header view, which is position 0 of the HeaderViewListAdapter, and opens the
	 * activity that the click started.
	 */
	private ProducerAdsActivity openAds() throws Exception {
		CurrentOffersActivity offers = tab(3);
		ListView list = offers.getListView();
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		return open(nextStarted(offers));
	}

	@Test
	public void offersLoadTenAPageAsTheListScrollsAndOpenTheirPage() throws Exception {
		CurrentOffersActivity offers = tab(3);
		ListView list = offers.getListView();
		assertEquals("Current offers", main.getTitle().toString());
		// One header row plus a first page of ten offers.
		assertEquals(1 + 10, list.getCount());
		// The list's adapter changes only with the notice that the list reads it by.
		PausedExecutorService pages = holdBackgroundWork();
		// Selecting the last row asks for the next page, and that fetch waits in the held executor
		// until runAll runs it.
		list.setSelection(list.getCount() - 1);
		Host.settle();
		pages.runAll();
		assertEquals(list.getCount(), list.getAdapter().getCount());
		Host.settle();
		// 1 + 10 grows to 1 + 12, so the second page brings only two offers.
		assertEquals(1 + 12, list.getCount());

		// Position 1 is the first offer, because the header takes position 0.
		click(list, 1);
		CurrentOfferInfoActivity page = open(nextStarted(offers));
		// The offer page's own fetch was held as well, so it runs here before the page's views are
		// read.
		pages.runAll();
		Host.settle();
		assertEquals("Apple season", page.getTitle().toString());
		Spanned abs = (Spanned) ((TextView) page.findViewById(R.id.current_offer_abstract)).getText();
		assertEquals("Fresh apples from 12 farms", abs.toString());
		assertEquals(Typeface.BOLD, abs.getSpans(0, abs.length(), StyleSpan.class)[0].getStyle());
		Spanned text = (Spanned) ((TextView) page.findViewById(R.id.current_offer_text)).getText();
		assertTrue(text.toString().contains("Apples are in season"));
		assertEquals("http://www.shop.example/apples", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
	}

	@Test
	public void theHeaderOpensTheProducersAdsWhoseTapsOpenTheirLinks() throws Exception {
		ProducerAdsActivity ads = openAds();
		ImageView[] views = ads.mAdsImageView;
		// Three banners load and the fourth view stays empty; tapping the empty view starts
		// nothing.
		for (int i = 0; i < 3; i++) assertNotNull(views[i].getDrawable());
		assertNull(views[3].getDrawable());
		views[0].performClick();
		Intent intent = nextStarted(ads);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.shop.example/ads/1", intent.getDataString());
		views[1].performClick();
		assertEquals("http://www.shop.example/ads/2", nextStarted(ads).getDataString());
		views[3].performClick();
		assertNull(nextStarted(ads));
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void noBannersForTheScreenGiveNoRecommendations() throws Exception {
		assertEquals("No recommendations", openAds().getTitle().toString());
	}
}
