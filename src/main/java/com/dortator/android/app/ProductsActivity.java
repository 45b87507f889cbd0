/*
 * Lets the user browse product categories, then subcategories, then products, all read from the
 * local database through Product, then the producers of a chosen product, and finally opens a
 * detail screen for one producer. mList records which level is on screen; a list click moves one
 * level down and the back key moves one level up, each time rebuilding the list adapter from the
 * ids already picked. Producers come over HTTP through FetchProducers, one page at a time. The
 * UpdateProducers task appends each page to an in-memory cursor, and onScroll asks for the next
 * page whenever the end of the list is visible. Titles and the progress spinner are set on the
 * parent activity.
 */
package com.dortator.android.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dortator.android.app.database.sqlite.Product;
import com.dortator.android.app.http.FetchProducers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsActivity extends ListActivity implements AbsListView.OnScrollListener {
    /**
     * The four list levels; mList holds one of them and every switch in this class dispatches on
     * it.
     */
    private static final int LIST_PRODUCT_CATEGORIES = 0;
    private static final int LIST_PRODUCT_SUBCATEGORIES = 1;
    private static final int LIST_PRODUCTS = 2;
    private static final int LIST_PRODUCERS = 3;
    private static final String TAG = "ProductsActivity";

    private Product mProduct;
    private FetchProducers mProducers;
    private int mList;
    
    private ListAdapter mProducersAdapter;
    /**
     * Page number to request next, starting at 1; reset to 1 when a product is picked and
     * increased after each page that returns JSON.
     */
    private int mProducersNextPage;
    /**
     * Set false once a page comes back null or holds fewer than 10 entries, which stops both
     * scroll loading and the background fetch.
     */
    private boolean mHasMoreProducers;
    
    private long mProductCategoryId;
    private long mProductSubcategoryId;
    private long mProductId;
    private long mProducerId;
    
    /**
     * True while a producers fetch is pending, so onScroll does not start another; only
     * onPostExecute or a scroll that is not at the end clears it.
     */
    private boolean mLock;

	/**
	 * True between onPause and onResume, so scrolling cannot start a fetch while the screen is
	 * paused.
	 */
	private boolean freezeBackgroundHttpRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview);        
        getListView().setOnScrollListener(this);
        
        mProducersNextPage = 1;
        mLock = false;
        mProduct = new Product(this);
        mProducers = new FetchProducers();
        
        listProductCategories();
        mList = LIST_PRODUCT_CATEGORIES;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	switch (mList) {
	    	case LIST_PRODUCT_CATEGORIES:
	    		getParent().setTitle(getString(R.string.product_categories));
	    		break;
	        case LIST_PRODUCT_SUBCATEGORIES:
	        	getParent().setTitle(getString(R.string.product_subcategories));
	        	break;
	        case LIST_PRODUCTS:
	        	getParent().setTitle(getString(R.string.products));
	        	break;
	        case LIST_PRODUCERS:
	        	getParent().setTitle(getString(R.string.producers));
	        	break;
    	}		
		
		// Reset on every resume, so after coming back from the producer screen another page may be
		// requested even if an earlier page looked like the last.
		mHasMoreProducers = true;
		freezeBackgroundHttpRequests = false;
    }
    
    @Override
	public void onPause() {
		super.onPause();
		
        freezeBackgroundHttpRequests = true;
	}

	@Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	mProduct.close();  
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // A repeat count of 0 means a held-down back key climbs only one level.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	switch (mList) {
        		case LIST_PRODUCT_CATEGORIES:
        			// Back at the top level closes the activity.
        			finish();
        			break;
        		case LIST_PRODUCT_SUBCATEGORIES:
        			// Each case resets an id to -1 and reloads the parent list from the ids still
        			// held, so the parent list shows the same rows as before.
        			mProductSubcategoryId = -1L;
        			listProductCategories();
        			mList = LIST_PRODUCT_CATEGORIES;
        			break;
        		case LIST_PRODUCTS:
        			mProductId = -1L;
        			listProductSubcategories();
        			mList = LIST_PRODUCT_SUBCATEGORIES;
        			break;
        		case LIST_PRODUCERS:
        			mProducerId = -1L;
        			listProducts();
        			mList = LIST_PRODUCTS;
        			break;
        	}
        	// Every first back press is consumed here and never reaches the superclass.
        	handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

    	switch (mList) {
    		case LIST_PRODUCT_CATEGORIES:
    			// For a cursor adapter the row id is the "_id" column, so this is the database id
    			// of the clicked category.
    			mProductCategoryId = id;
    			listProductSubcategories();
    			mList = LIST_PRODUCT_SUBCATEGORIES;
    			break;
    		case LIST_PRODUCT_SUBCATEGORIES:
    			mProductSubcategoryId = id;
    			listProducts();
    			mList = LIST_PRODUCTS;
    			break;
    		case LIST_PRODUCTS:
    			mProductId = id; 
    			// A new product starts the producer paging again from page 1.
    			mProducersNextPage = 1;
    			mHasMoreProducers = true;   			
    			listProducers();
    			mList = LIST_PRODUCERS;			
    			break;
    		case LIST_PRODUCERS:
    			// Here the id is the "_id" value that jsonToProducersAdapter copied from the JSON
    			// "id" field.
    			mProducerId = id;
    			showProducerInfo();
    			break;
    	}
    }
    
    private void listProductCategories() {
		getParent().setTitle(getString(R.string.product_categories));	
        
    	Cursor c = mProduct.fetchProductCategories(null);
        // The activity manages this cursor's lifecycle from now on.
        startManagingCursor(c);
        
        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item, c, 
        		new String[] { "name" }, new int[] { R.id.text1 });
        setListAdapter(adapter);
        
        // The empty-list title replaces the one set at the start of the method.
        if (c.getCount() == 0) getParent().setTitle(getString(R.string.no_categories));
    }
    
    private void listProductSubcategories() {
    	getParent().setTitle(getString(R.string.product_subcategories));	
    	
    	Cursor c = mProduct.fetchProductSubcategories(Long.toString(mProductCategoryId), null);
        startManagingCursor(c);
        
        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item, c, 
        		new String[] {"name"}, new int[] { R.id.text1 });
        setListAdapter(adapter);
        
        if (c.getCount() == 0)
        	getParent().setTitle(getString(R.string.no_subcategories));
    }
    
    private void listProducts() {
    	getParent().setTitle(getString(R.string.products));
    	
    	Cursor c = mProduct.fetchProducts(Long.toString(mProductSubcategoryId), null);
        startManagingCursor(c);
        
        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item, c, 
        		new String[] {"name"}, new int[] { R.id.text1 });
        setListAdapter(adapter);
        
        if (c.getCount() == 0) 
        	getParent().setTitle(getString(R.string.no_products));
    }
    
    private void listProducers() {
    	getParent().setTitle(getString(R.string.producers));
    	
    	// The cursor starts empty; "_id" is needed by the cursor adapter, and rows are added later
    	// by UpdateProducers.
    	MatrixCursor c = new MatrixCursor(new String[] {"_id", "name"});
    	startManagingCursor(c);
    	
    	// Stored in a field so each running task can tell whether it still belongs to the list on
    	// screen.
    	mProducersAdapter = new SimpleCursorAdapter(this, R.layout.list_item, c, 
        		new String[] {"name"}, new int[] { R.id.text1 });  
    	setListAdapter(mProducersAdapter);
    	
    	// Locking before the first fetch keeps onScroll from starting a second fetch for the same
    	// page.
    	mLock = true;    	
    	UpdateProducers update = new UpdateProducers();
    	update.execute(ProductsActivity.this);
    }
    
    private void showProducerInfo() {
    	getParent().setTitle(getString(R.string.producer_info));
    	
    	Intent intent = new Intent(this, ProducerInfoActivity.class);
    	// ProducerInfoActivity receives the producer id as a long under this key.
    	intent.putExtra("ProducerID", mProducerId);
    	startActivity(intent);
    }

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mList == LIST_PRODUCERS && !mLock && !freezeBackgroundHttpRequests && mHasMoreProducers) {
			mLock = true;
			// True once the last visible row reaches the total; with 6 rows visible from row 5 out
			// of 10, 5 + 6 = 11 >= 10, so the next page is loaded. An empty list gives 0 >= 0,
			// which is also true.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
			// When the end is not visible the lock is released again at once.
			if (loadMore) {
		    	UpdateProducers update = new UpdateProducers();
		    	update.execute(ProductsActivity.this);
		    	
			} else mLock = false;
		}			
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;	
	}
	
	private void addLoadingIndicator() {
		// Shows the spinner in the parent activity's title bar while a fetch is pending.
		getParent().setProgressBarIndeterminateVisibility(true);
	}
	
	private void removeLoadingIndicator() {
		getParent().setProgressBarIndeterminateVisibility(false);	
	}
	
	/**
	 * onPreExecute shows the spinner, doInBackground fetches one page on a worker thread, and
	 * onPostExecute on the UI thread appends the rows, advances the page and releases mLock.
	 */
	private class UpdateProducers extends AsyncTask<Context, Integer, String> {
		 
        /**
         * Written in doInBackground and read in onPostExecute; null means no page came back.
         */
        private JSONArray jsonProducers;
        // The producers list this task was started for. A list built since, for another pick,
        // takes none of its rows.
        private final ListAdapter producersAdapter = mProducersAdapter;
        
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			addLoadingIndicator();
		}
        
        protected String doInBackground(Context... context) {     
        	if (!mHasMoreProducers) return null;
        	
        	// Sends the page number as "p" and the selected product's id as "product-id".
        	jsonProducers = mProducers.fetchContentAsJsonArray(new String[] {"p", "product-id"}, 
        			new String[] {Integer.toString(mProducersNextPage), Long.toString(mProductId)});
        	
            return null;
        } 
        
        protected void onPostExecute(String result)
        {
        	super.onPostExecute(result);
        	if (producersAdapter != mProducersAdapter) return;
        	
        	// Rows go into the cursor on the UI thread, which the list reads it on.
        	if (jsonProducers != null) {
        		jsonToProducersAdapter();
        		// The page number advances only when a page came back.
        		mProducersNextPage++;
        	} else {
        		mHasMoreProducers = false;
        	}
        	
        	((BaseAdapter)mProducersAdapter).notifyDataSetChanged();
        	
        	removeLoadingIndicator();
        	
        	// This is the same cursor that listProducers created and jsonToProducersAdapter
        	// filled.
        	MatrixCursor c = (MatrixCursor)((CursorAdapter)mProducersAdapter).getCursor();
        	// The empty-list title is set only while the producer list is still on screen.
        	if (mList == LIST_PRODUCERS && c.getCount() == 0)
        		getParent().setTitle(getString(R.string.no_producers));
        	
        	// The lock is released last, so the next end-of-list scroll can fetch the following
        	// page.
        	mLock = false;
        }
        
        private void jsonToProducersAdapter() {
        	MatrixCursor c = (MatrixCursor)((CursorAdapter)mProducersAdapter).getCursor();
        	JSONObject json;
        	
        	int length = jsonProducers.length();
        	// a page with fewer than 10 producers is the last one
        	if (length < 10) mHasMoreProducers = false;
        	
        	for (int i=0; i < length; i++) {
				try {
	        		json = jsonProducers.getJSONObject(i);             	
	        		// Each row's _id comes from "id" and its text from "name". An entry that lacks
	        		// either field throws and is skipped, so ten entries with one bad one add nine
	        		// rows but still count as a full page.
	        		c.addRow(new Object[] { json.getInt("id"), json.getString("name") });
	                     
				} catch (JSONException e) {
					//continue
				}
        	}
        }
    }
}
