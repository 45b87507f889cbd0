/*
 * Lists current offers a page at a time with endless scrolling. The list is backed by a
 * MatrixCursor with _id, title and abs columns. When onScroll sees the last item on screen, it
 * takes mLock and runs UpdateCurrentOffers. That task fetches page mCurrentOffersNextPage in the
 * background, then on the UI thread appends the rows, advances the page and releases the lock.
 * mHasMoreCurrentOffers stops loading after an empty or short page, and
 * freezeBackgroundHttpRequests blocks new loads between onPause and onResume.
 */
package com.dortator.android.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.dortator.android.app.http.FetchCurrentOffers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentOffersActivity extends ListActivity implements AbsListView.OnScrollListener {

	private final static String TAG = "CurrentOffersActivity";

	/**
	 * 1-based number of the next page to request. It advances only after a non-empty page has been
	 * added.
	 */
	private int mCurrentOffersNextPage;	
	/**
	 * Set back to true on every onResume, so returning to the tab lets one more load be tried even
	 * after the last page.
	 */
	private boolean mHasMoreCurrentOffers;
	private boolean freezeBackgroundHttpRequests;
	// locker for onScroll callback while http request is executing
	private boolean mLock;
	
	private FetchCurrentOffers mCurrentOffers;

	private ListAdapter mCurrentOffersAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);		
		mCurrentOffers = new FetchCurrentOffers();
		mCurrentOffersNextPage = 1;
		mLock = false;

		addHeader();
		
		// Create a new SimpleCursorAdapter for the ListView
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "abs"});
		startManagingCursor(c);
		// The title→offer_title and abs→offer_abs mapping targets the row layout set by
		// setViewResource below, which replaces simple_list_item_1.
		mCurrentOffersAdapter = new SimpleCursorAdapter(
			this, android.R.layout.simple_list_item_1, c, 
			new String[] {"title", "abs"}, new int[] {R.id.offer_title, R.id.offer_abs});			
		((ResourceCursorAdapter) mCurrentOffersAdapter).setViewResource(R.layout.current_offers_list_item);
		setListAdapter(mCurrentOffersAdapter);
		
		getListView().setOnScrollListener(this);
	}

	private void addHeader() {
		LinearLayout header = (LinearLayout) View.inflate(this, R.layout.current_offers_header_dortator, null);
		header.setOnClickListener(
			new View.OnClickListener() {		
				public void onClick(View v) {
					startActivity(new Intent(CurrentOffersActivity.this, ProducerAdsActivity.class));
				}
			}
		);
		
		getListView().addHeaderView(header);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The title is set on the parent activity that hosts this one as a tab, not on this
		// activity's own window.
		getParent().setTitle(getString(R.string.current_offers));
		mHasMoreCurrentOffers = true;
		freezeBackgroundHttpRequests = false;
	}

	public void onPause() {
		super.onPause();
		freezeBackgroundHttpRequests = true;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!mLock && !freezeBackgroundHttpRequests && mHasMoreCurrentOffers) {
			mLock = true;
			// True once the last item is visible. With only the header in the list, 0 + 1 >= 1
			// holds, and that starts the first page load.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;			
			if (loadMore) {
				UpdateCurrentOffers update = new UpdateCurrentOffers();
				update.execute(CurrentOffersActivity.this);
			} else {
				// Nothing needs loading, so the lock is released at once. Otherwise it stays held
				// until onPostExecute.
				mLock = false;
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private class UpdateCurrentOffers extends AsyncTask<Context, Integer, String> {

		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
		 * so the UI thread sees the fetched array.
		 */
		private JSONArray jsonCurrentOffers;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			addLoadingIndicator();
		}

		@Override
		protected String doInBackground(Context... params) {

			if (mHasMoreCurrentOffers) {
				jsonCurrentOffers = mCurrentOffers.fetchContentAsJsonArray(
					new String[] {"p"}, new String[] {Integer.toString(mCurrentOffersNextPage)});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);				
			// A null result or an empty page ends paging, the same as a short page does.
			if (jsonCurrentOffers != null && jsonCurrentOffers.length() > 0) {
				// Rows go into the cursor on the UI thread, which the list reads it on, and the
				// adapter is told of them at once.
				addToCurrentOffersAdapter(jsonCurrentOffers);
				mCurrentOffersNextPage++;
			} else {
				mHasMoreCurrentOffers = false;
			}
			((BaseAdapter) mCurrentOffersAdapter).notifyDataSetChanged();
			removeLoadingIndicator();
			// The lock is released last, so the next onScroll sees a totalItemCount that already
			// includes the new rows.
			mLock = false;
		}

		private void addToCurrentOffersAdapter(JSONArray jsonCurrentOffers) {
			int length = jsonCurrentOffers.length();
			// Pages are taken to hold ten rows. For example, a 7-row page is still added, but no
			// further page is requested.
			if (length < 10) mHasMoreCurrentOffers = false;

			for (int i = 0; i < length; i++) {
				try {
					JSONObject row = jsonCurrentOffers.getJSONObject(i);
					// The adapter's cursor is the MatrixCursor made in onCreate, so rows are
					// appended to it directly. A row missing any key is skipped entirely.
					MatrixCursor c = (MatrixCursor) ((CursorAdapter) mCurrentOffersAdapter).getCursor();
					c.addRow(
						new Object[] {row.getInt("id"), row.getString("title"), row.getString("abstract")}
					);									 				
				} catch (JSONException e) {				
				}
			}
		}
	}

	private void addLoadingIndicator() {
		getParent().setProgressBarIndeterminateVisibility(true);
	}

	private void removeLoadingIndicator() {
		getParent().setProgressBarIndeterminateVisibility(false);
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// id is the tapped row's _id, taken from the offer's "id" value. CurrentOfferInfoActivity
		// reads it back as a long extra.
		Intent intent = new Intent(CurrentOffersActivity.this, CurrentOfferInfoActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}
}
