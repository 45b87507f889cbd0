/*
 * Top-level screen that hosts five sections as tabs: search, products, Hrvatsko sunce, current
 * offers and info. Each tab is its own activity, started from an intent. It requests the progress
 * feature that those activities switch on through getParent(). It tints every tab title and gives
 * the current tab a different background, reapplied on each tab change. Of the options menu items,
 * only menu_item_info is handled, and it opens AppInfoActivity.
 */
package com.dortator.android.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

public class MainActivity extends TabActivity {

	public static final String DEFAULT_LANGUAGE = "hr";
	public static final String[] LANGUAGES = new String[] {"hr", "en"};
	
	TabHost mTabHost;
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView. The tab activities show and hide this window's spinner
		// through getParent().
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		Resources res = getResources();
		mTabHost = getTabHost();

		Intent intent = new Intent().setClass(this, SearchActivity.class);
		TabHost.TabSpec spec = mTabHost.newTabSpec("tab_search")
			.setIndicator(res.getText(R.string.tab_search),
					res.getDrawable(R.drawable.tab_search))
					.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, ProductsActivity.class);
		spec = mTabHost.newTabSpec("tab_producst")
			.setIndicator(res.getText(R.string.tab_products),
					res.getDrawable(R.drawable.tab_products))
					.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, HrvatskoSunceActivity.class);
		spec = mTabHost.newTabSpec("tab_hrvatsko_sunce")
			.setIndicator(res.getText(R.string.tab_hrvatsko_sunce),
					res.getDrawable(R.drawable.tab_hrvatsko_sunce))
					.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, CurrentOffersActivity.class);
		spec = mTabHost.newTabSpec("tab_current_offers")
			.setIndicator(res.getText(R.string.tab_current_offers),
					res.getDrawable(R.drawable.tab_current_offers))
					.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, InfoActivity.class);
		spec = mTabHost.newTabSpec("tab_info")
			.setIndicator(res.getText(R.string.tab_info),
					res.getDrawable(R.drawable.tab_info))
					.setContent(intent);
		mTabHost.addTab(spec);

		// Styling tab widgets
		mTabHost.setCurrentTab(0);
		// Each tab's title TextView gets a color state list, so the text color follows states such
		// as selected.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColorStateList(R.color.tab_indicator_text));
		}

		applyStylesToTabWidgets();

		// Styling is applied once here and then again after every tab change, because the
		// background marks whichever tab is current.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				applyStylesToTabWidgets();
			}
		});
	}

	// Lays out background styles on tab widgets
	public void applyStylesToTabWidgets() {
		// All tabs are reset to tab_background before the current one gets list_item_background,
		// so only one tab stands out. Moving from tab 0 to tab 2 restores tab 0 and then marks tab
		// 2.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_background);
		}

		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundResource(R.drawable.list_item_background);
	}	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}	

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		
		switch (item.getItemId()) {
		case R.id.menu_item_info:
			startActivity(new Intent(this, AppInfoActivity.class));
			consume = true;
			break;
		}
		
		// Returning false for other item ids leaves them to default handling.
		return consume;
	}
}
