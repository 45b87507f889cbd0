/*
 * Shows a nested info menu inside one list, swapping adapters instead of starting an activity for
 * each level. mList records which level is showing. onListItemClick uses it to open a deeper list,
 * a web page or a text page, and onKeyDown uses it to step back one level when Back is pressed.
 * The header opens InfoDortatorActivity from every level.
 */
package com.dortator.android.app;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class InfoActivity extends ListActivity {
	
	private static final String TAG = "InfoActivity";
	/**
	 * Values 1 to 6 double as row positions in the info list. The header takes position 0, so
	 * LIST_DORTATOR is the first array entry. Values 1 and 3 also mark which list is showing.
	 */
	private static final int LIST_INFO = 0;
	private static final int LIST_DORTATOR = 1;
	private static final int HRVATSKO_SUNCE = 2;
	private static final int LIST_HRVATSKA = 3;
	private static final int THE_DORTATOR_DAILY = 4;
	private static final int DORTATOR_BLOG = 5;
	private static final int DORTATOR_FORUM = 6;
	/**
	 * 11 and 12 are rows 1 and 2 of the Hrvatska list plus 10, which keeps them apart from the
	 * info-level values.
	 */
	private static final int LIST_NATURE = 11;
	private static final int LIST_CULTURE = 12;
	
	private int mList;
	
	ArrayAdapter<String> mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
		addHeader();

		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, getResources().getStringArray(R.array.info));
		mList = LIST_INFO;
		setListAdapter(mAdapter);
	}
	
	private void addHeader() {
		LinearLayout header = (LinearLayout) View.inflate(this, R.layout.info_header_dortator, null);
		header.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(InfoActivity.this, InfoDortatorActivity.class));
				}
			}
		);
		
		getListView().addHeaderView(header);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getParent().setTitle(getString(R.string.info));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		// Acting only when the repeat count is 0 means holding Back does not climb several levels.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			switch (mList) {
			case LIST_INFO:
				finish();
				break;
			case LIST_DORTATOR:
			case LIST_HRVATSKA:
				listInfo();
				mList = LIST_INFO;
				break;
			case LIST_NATURE:
			case LIST_CULTURE:
				listHrvatska();
				mList = LIST_HRVATSKA;
			}
			// Back is consumed at every level. At the top level, finish() has already closed the
			// activity.
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		
		return consume;
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		switch (mList) {
		case LIST_INFO:
			switch (position) {
			case LIST_DORTATOR:
				listDortator();
				mList = LIST_DORTATOR;
				break;
			case LIST_HRVATSKA:
				listHrvatska();
				mList = LIST_HRVATSKA;
				break;
			case HRVATSKO_SUNCE: {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.sun-label.example"));
					startActivity(i);
				}
				break;
			case THE_DORTATOR_DAILY: {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://paper.li/ExampleDaily/"));
					startActivity(i);
				}
				break;
			case DORTATOR_BLOG: {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.shop.example/blog"));
					startActivity(i);
				}
				break;
			case DORTATOR_FORUM: {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.shop.example/forum"));
					startActivity(i);
				}
				break;
			}
			break;
		case LIST_DORTATOR:
			// id is the row's index in the string array, one less than position because of the
			// header. openDortator indexes by it.
			openDortator((int) id);
			break;
		case LIST_HRVATSKA:
			// Adding 10 maps row 1 to LIST_NATURE and row 2 to LIST_CULTURE. Any other row does
			// nothing.
			switch (position + 10) {
			case LIST_NATURE:
				listNature();
				mList = LIST_NATURE;
				break;
			case LIST_CULTURE:
				listCulture();
				mList = LIST_CULTURE;
				break;
			}
			break;
		case LIST_NATURE:
		case LIST_CULTURE:
			// id indexes the matching nature_urls or culture_urls array inside openSite.
			openSite((int) id);
			break;
		}
	}
	
	/**
	 * The list methods differ only in which string array they load. The caller sets mList after
	 * each one.
	 */
	private void listDortator() {
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, getResources().getStringArray(R.array.dortator));
		setListAdapter(mAdapter);
	}
	
	private void listInfo() {
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, getResources().getStringArray(R.array.info));
		setListAdapter(mAdapter);
	}
	
	private void listHrvatska() {
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, getResources().getStringArray(R.array.hrvatska));
		setListAdapter(mAdapter);		
	}
	
	private void listNature() {
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, getResources().getStringArray(R.array.nature));
		setListAdapter(mAdapter);		
	}

	private void listCulture() {
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, getResources().getStringArray(R.array.culture));
		setListAdapter(mAdapter);		
	}

	private void openDortator(int position) {
		// Indices 5–7 open text pages. Every other index is looked up in dortator_urls by the same
		// index.
		switch (position) {
		case 5:
			/* About us */
			Intent intent = new Intent(this, TextActivity.class);
			intent.putExtra("title", getResources().getString(R.string.about_us));
			intent.putExtra("text", getResources().getString(R.string.about_us_text));
			startActivity(intent);			
			break;
		case 6:
			/* Terms of use */
			intent = new Intent(this, TextActivity.class);
			intent.putExtra("title", getResources().getString(R.string.terms_of_use));
			intent.putExtra("text", getResources().getString(R.string.terms_of_use_text));
			startActivity(intent);			
			break;
		case 7:
			/* Privacy policy */
			intent = new Intent(this, TextActivity.class);
			intent.putExtra("title", getResources().getString(R.string.privacy_policy));
			intent.putExtra("text", getResources().getString(R.string.privacy_policy_text));
			startActivity(intent);			
			break;
		default:
			openSite(position);
			break;
		}
	}
	
	private void openSite(int position) {
		String uri = "";
		String[] urls = {};
		
		// For any other mList value, urls stays empty.
		switch (mList) {
		case LIST_DORTATOR:
			urls = getResources().getStringArray(R.array.dortator_urls);
			break;
		case LIST_NATURE:
			urls = getResources().getStringArray(R.array.nature_urls);
			break;
		case LIST_CULTURE:
			urls = getResources().getStringArray(R.array.culture_urls);
			break;
		}

		// An index outside the chosen array throws here, and the method then returns without
		// opening anything.
		try {
			uri = urls[position];
		} catch (Exception e) {
			return;
		}		
	
		// ACTION_VIEW hands the parsed URI to whatever app handles it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		startActivity(i);
	}
    
}
