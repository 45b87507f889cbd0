/*
 * Collects search criteria for a product (product, address, date, ordering flags and result count)
 * and starts MapsActivity with them as intent extras. On creation it warns when no location
 * provider is enabled. It then starts a background task that pulls product data from a server into
 * the local database, using a timestamp and language kept in preferences. When that task finishes,
 * it binds the auto-complete list and the category, subcategory and product spinners. The database
 * helper mProductDb is shared by the task's writes and the UI cursors, and is closed either in
 * onDestroy or in the task's onCancelled.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dortator.android.app.database.sqlite.Product;
import com.dortator.android.app.http.FetchForSyncProducts;
import com.dortator.android.app.sync.SyncProducts;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	private static final String TAG = SearchActivity.class.getSimpleName();
	private EditText mAddress;
	private CheckBox mOrderByClosest;
	private CheckBox mOrderByBest;
	private CheckBox mOrderByBestProducer;
	private RadioGroup mNoOfResults;
	private RadioButton mNoOfResultsThree;
	private RadioButton mNoOfResultsFive;
	private RadioButton mNoOfResultsTen;
	private Button mSearch;
	private Button mAdvancedSearch;
	private Button mBasicSearch;
	private LinearLayout mAdvancedSearchLayout;
	private LinearLayout mProductAcLayout;
	private LinearLayout mProductSelectLayout;
	private Spinner mProductCategory;
	private Spinner mProductSubCategory;
	private Spinner mProduct;
	private TextView mDate;
	private ImageButton mBtnDate;
	private AutoCompleteTextView mProductAutoComplete;
	/**
	 * Database helper shared by the background sync and the spinner cursors; it must stay open
	 * until the task has finished writing.
	 */
	private Product mProductDb;
	/**
	 * Selected search date; mMonth is zero-based as Calendar returns it, which is why
	 * putSearchParamsTo adds one.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * True while the auto-complete input is the active one; putSearchParamsTo reads this to decide
	 * where the product comes from.
	 */
	private boolean mAutoCompletedSelected;
	private CheckBox mOrderByCheapest;
	private CheckBox mOrderByExpensive;
	private CheckBox mOrderByPriceQualityRatio;
	private ImageButton mAcSpnrSwitch;
	/**
	 * Started once in onCreate; onDestroy uses its dialog and its cancel result to decide who
	 * closes mProductDb.
	 */
	private PerformSyncronizationTask mSyncTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Starts in auto-complete mode, so the first click on the switch button shows the
		// spinners.
		mAutoCompletedSelected = true;
		
		StringBuilder errors = new StringBuilder();
		if (!isLocationEnabled()) {
			errors.append(getResources().getString(R.string.location_error));
		}
		if (errors.length() > 0) {
			showErrors(errors.toString());
		}
		
		mProductDb = new Product(this);
		mSyncTask = new PerformSyncronizationTask();
		// onPostExecute is posted to this same UI thread, so it can only run after onCreate
		// returns, by which time initUI has found the views it binds.
		mSyncTask.execute();
		
		initUI();
	}

	/**
	 * Runs on the background thread. When the stored language matches the device's, only changes
	 * since the stored lastUpdated are requested; otherwise "0" is sent and the tables are cleared
	 * first. For example, stored "en" with device "de" sends last-updated "0" and lang "de", then
	 * clears and refills the database. On a null response or unparsable JSON it returns without
	 * touching preferences, so the next launch asks with the same timestamp again.
	 */
	private void syncProducts() {
		FetchForSyncProducts syncData = new FetchForSyncProducts();
		String currentLang = getResources().getConfiguration().locale.getLanguage();
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String language = preferences.getString("language", "");
		String lastUpdated = "0";
		// A language change forces a full resync
		if (language.compareTo(currentLang) == 0) {
			lastUpdated = preferences.getString("lastUpdated", "0");
		}
		// Parameter names and values are paired by position in the two arrays.
		String jsonString = syncData.fetchContent(new String[]{"last-updated", "lang"}, new String[]{lastUpdated, currentLang});
		if (jsonString != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonString);
				// The server's new timestamp is only stored after sync() has run, so a failed
				// parse never advances it.
				lastUpdated = jsonObject.getString("last-updated");
			} catch (JSONException e) {
				return ;
			}
			
			SyncProducts sync = new SyncProducts(mProductDb.getWritableDatabase(), jsonObject);
			// Clearing must come before sync() so rows from the old language do not stay mixed
			// with the new ones.
			if (language.compareTo(currentLang) != 0) {
				sync.clearDatabase();
			}
			sync.sync();
			
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("language", currentLang);
			edit.putString("lastUpdated", lastUpdated);
			// commit() writes synchronously, which is acceptable here because this runs off the UI
			// thread.
			edit.commit();
		}
	}
	
	 
	@Override
	protected void onResume() {		
		super.onResume();
		// The title is set on the parent activity, the one that hosts this screen.
		getParent().setTitle(getString(R.string.search));
		// Every return to this screen resets the form, including the date to today, so choices
		// made before opening the map are not kept.
		setDefaults();
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		// Closes the database helper that the sync task and the spinner cursors use. A sync still
		// running binds nothing to this finished screen, and closes it in onCancelled when its
		// writes are done.
		if (mSyncTask.progressDialog != null) mSyncTask.progressDialog.dismiss();
		// cancel(false) lets doInBackground finish; it returns false when the task has already
		// completed, and only in that case is the helper closed here.
		if (!mSyncTask.cancel(false)) mProductDb.close();
	}
	
	/**
	 * Shows a progress dialog, runs syncProducts in the background, then fills the product lists
	 * from the database on the UI thread.
	 */
	private class PerformSyncronizationTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in onPreExecute and nulled once dismissed, so the null checks here and in onDestroy
		 * skip a dialog that is already gone.
		 */
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and cancelable; dismissing it
			// with back does not cancel the task.
			progressDialog = ProgressDialog.show(SearchActivity.this, 
					getString(R.string.please_wait),
					getString(R.string.retrieving_data), true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			SearchActivity.this.syncProducts();
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			mProductDb.close();
		}
		
		@Override
		protected void onPostExecute(Void result) {
	    	// onPostExecute already runs on the UI thread, where runOnUiThread executes the
	    	// runnable immediately.
	    	SearchActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					ArrayAdapter<String> acAdapter = new ArrayAdapter<String>(
								SearchActivity.this, 
								android.R.layout.simple_dropdown_item_1line, 
								mProductDb.fetchAllProductsAsArray(null));
					
					mProductAutoComplete.setAdapter(acAdapter);
					
					mProductCategory = ((Spinner) findViewById(R.id.product_category));
					mProductSubCategory = ((Spinner) findViewById(R.id.product_subcategory));
					
					Cursor c = mProductDb.fetchProductCategories(null);				
					// A managed cursor is deactivated when the activity stops, requeried on
					// restart and closed when it is destroyed.
					startManagingCursor(c);
					// Cursor adapters need an _id column; that row id is the id handed to
					// onItemSelected below.
					CursorAdapter cursorAdapter = new SimpleCursorAdapter(SearchActivity.this, 
							android.R.layout.simple_list_item_1, c, new String[]{"name"}, new int[]{android.R.id.text1});
					((ResourceCursorAdapter) cursorAdapter)
						.setViewResource(android.R.layout.simple_spinner_item);
					((ResourceCursorAdapter) cursorAdapter)
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mProductCategory.setAdapter(cursorAdapter);
					// Spinners form a cascade: a category selection loads its subcategories, and a
					// subcategory selection loads its products. A spinner reports its initial
					// selection once it has an adapter, so the first category's subcategories and
					// products load without user input.
					mProductCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            	@Override
					    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {		            		
		            		// The id is the selected category row's _id, passed to the query as a
		            		// string.
		            		Cursor c = mProductDb.fetchProductSubcategories(Long.toString(id), null);
		            		startManagingCursor(c);
		            		CursorAdapter cursorAdapter = new SimpleCursorAdapter(SearchActivity.this, 
		        					android.R.layout.simple_list_item_1, c, new String[]{"name"}, new int[]{android.R.id.text1});
		        			((ResourceCursorAdapter) cursorAdapter)
		        				.setViewResource(android.R.layout.simple_spinner_item);
		        			((ResourceCursorAdapter) cursorAdapter)
		        				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        			// Setting a new adapter makes the subcategory spinner report a
		        			// selection in turn, which refreshes the product spinner.
		        			mProductSubCategory.setAdapter(cursorAdapter);
		            	}

		            	@Override
						public void onNothingSelected(AdapterView<?> parent) {
							return;
						}
		            });
					
					mProductSubCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// The id is the selected subcategory row's _id.
							Cursor c = mProductDb.fetchProducts(Long.toString(id), null);
		            		startManagingCursor(c);
		            		CursorAdapter cursorAdapter = new SimpleCursorAdapter(SearchActivity.this, 
		        					android.R.layout.simple_list_item_1, c, new String[]{"name"}, new int[]{android.R.id.text1});
		        			((ResourceCursorAdapter) cursorAdapter)
		        				.setViewResource(android.R.layout.simple_spinner_item);
		        			((ResourceCursorAdapter) cursorAdapter)
		        				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        			mProduct.setAdapter(cursorAdapter);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							return;
						}
					});
					
					
					// The dialog may already be gone if the user dismissed it with back.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
		
	}
	
    /**
     * showDialog calls this only the first time for an id and then reuses the dialog, so the date
     * shown is refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
        case SearchActivity.DIALOG_DATE_ID:
            dialog = new DatePickerDialog(this,
                        dateSetListener,
                        mYear, mMonth, mDay);
            break;
        }

        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of the reused dialog, so it picks up a date that setDefaults
        // or the listener changed since.
        switch (id) {
        case SearchActivity.DIALOG_DATE_ID:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        }
    }
    
    /**
     * Finds the views and attaches their listeners; it runs after the sync task is started but
     * before its onPostExecute.
     */
    private void initUI() {
    	mProductAcLayout = (LinearLayout) findViewById(R.id.product_ac_layout);
    	mProductSelectLayout = (LinearLayout) findViewById(R.id.product_select_layout);
    	mAdvancedSearchLayout = (LinearLayout) findViewById(R.id.advanced_search_layout);
    	// The product inputs can be read before the sync binds their lists.
    	mProductAutoComplete = (AutoCompleteTextView) findViewById(R.id.ac_product);
    	mProduct = (Spinner) findViewById(R.id.product);
    	
        mAddress = (EditText) findViewById(R.id.address);
        mAcSpnrSwitch = (ImageButton) findViewById(R.id.ac_spnr_switch);
        // Toggles between the auto-complete field and the category/product spinners
        mAcSpnrSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Swaps which of the two product layouts is visible and records the mode for
				// putSearchParamsTo.
				if (mAutoCompletedSelected) {
					mProductSelectLayout.setVisibility(View.VISIBLE);
					mProductAcLayout.setVisibility(View.GONE);
					mAutoCompletedSelected = false;
					((ImageView)v).setImageResource(R.drawable.ic_btn_select_spinners);
				} else {
					mProductSelectLayout.setVisibility(View.GONE);
					mProductAcLayout.setVisibility(View.VISIBLE);
					mAutoCompletedSelected = true;
					((ImageView)v).setImageResource(R.drawable.ic_btn_select_ac);
				}
			}
		});
        mDate = (TextView) findViewById(R.id.date);
        mBtnDate = (ImageButton) findViewById(R.id.btn_date);
        mBtnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SearchActivity.DIALOG_DATE_ID);
			}
		});
        
        mOrderByBest = (CheckBox) findViewById(R.id.order_by_best);
        mOrderByBestProducer = (CheckBox) findViewById(R.id.order_by_best_producer);
        mOrderByClosest = (CheckBox) findViewById(R.id.order_by_closest);
        mOrderByPriceQualityRatio = (CheckBox) findViewById(R.id.order_by_price_quality_ratio);
        
        mOrderByExpensive = (CheckBox) findViewById(R.id.order_by_expensive);
        mOrderByCheapest = (CheckBox) findViewById(R.id.order_by_cheapest);
        // "Most expensive" and "cheapest" exclude each other
        mOrderByExpensive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only checking a box clears the other; unchecking leaves both unchecked, which is
				// allowed.
				boolean isChecked = ((CheckBox)v).isChecked();
				if (isChecked) {
					mOrderByCheapest.setChecked(false);
				}
			}
		});
        mOrderByCheapest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox)v).isChecked();
				if (isChecked) {
					mOrderByExpensive.setChecked(false);
				}
			}
		});

        mNoOfResults = ((RadioGroup) this.findViewById(R.id.no_of_results));
        mNoOfResultsThree = (RadioButton) this.findViewById(R.id.no_of_results_three);
        
        mNoOfResultsFive = (RadioButton) this.findViewById(R.id.no_of_results_five);
        mNoOfResultsTen = (RadioButton) this.findViewById(R.id.no_of_results_ten);
        
        mSearch = (Button) this.findViewById(R.id.search);
        mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				
				try {
				    intent = new Intent(SearchActivity.this, MapsActivity.class);
				    
				    putSearchParamsTo(intent);
				    
				    startActivity(intent);
				} catch (CursorIndexOutOfBoundsException e) {
					Toast.makeText(SearchActivity.this, R.string.product_not_selected, Toast.LENGTH_SHORT).show();
				}
			}
		});
        mAdvancedSearch = (Button) this.findViewById(R.id.advanced_search);
        mAdvancedSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the pressed button and reveals the advanced options together with the
				// button that hides them again.
				view.setVisibility(View.GONE);
				mAdvancedSearchLayout.setVisibility(View.VISIBLE);
				mBasicSearch.setVisibility(View.VISIBLE);
			}
		});
        
        mBasicSearch = (Button) this.findViewById(R.id.basic_search);
        mBasicSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setVisibility(View.GONE);
				mAdvancedSearchLayout.setVisibility(View.GONE);
				
				mAdvancedSearch.setVisibility(View.VISIBLE);
				
				// Hiding the advanced options also resets them, so hidden choices are not sent
				// with the next search.
				setDefaults();
			}
		});
    }

    /**
     * Writes all criteria as extras. In auto-complete mode "Product" is the typed text and no
     * "ProductId" is added; in spinner mode the name is looked up from the database by the
     * selected row id, which is sent as well. Empty typed text throws instead of adding any extras
     * that follow.
     */
    protected void putSearchParamsTo(Intent intent) {
    	if (mAutoCompletedSelected) {
    		// An empty product is reported like a missing spinner selection
    		if (mProductAutoComplete.getText().toString().length() == 0) {
    			throw new CursorIndexOutOfBoundsException(null);
    		}
			intent.putExtra("Product", mProductAutoComplete.getText().toString());
		} else {
			intent.putExtra("Product", mProductDb.fetchProductById(mProduct.getSelectedItemId()));
			intent.putExtra("ProductId", mProduct.getSelectedItemId());
		}        	    
    	// The address is sent as typed, possibly empty.
    	intent.putExtra("Address", mAddress.getText().toString());
    	// Built without zero padding: with mMonth 2 and mDay 7 the month and day parts become "3"
    	// and "7".
    	intent.putExtra("Date", new StringBuilder().append(mYear)
                .append("-").append(mMonth + 1).append("-").append(mDay).toString());
    	intent.putExtra("OrderByClosest", mOrderByClosest.isChecked());
        intent.putExtra("OrderByBest", mOrderByBest.isChecked());
        intent.putExtra("OrderByBestProducer", mOrderByBestProducer.isChecked());
        
        intent.putExtra("OrderByCheapest", mOrderByCheapest.isChecked());
        intent.putExtra("OrderByExpensive", mOrderByExpensive.isChecked());
        intent.putExtra("OrderByPriceQualityRatio", mOrderByPriceQualityRatio.isChecked());
        
                    
        // Checked from ten down; if no button is checked, 1 is sent.
        if (mNoOfResultsTen.isChecked()) {
        	intent.putExtra("NoOfResults", 10);
        } else if (mNoOfResultsFive.isChecked()) {
        	intent.putExtra("NoOfResults", 5);
        } else if (mNoOfResultsThree.isChecked()) {
        	intent.putExtra("NoOfResults", 3);
        } else {
        	intent.putExtra("NoOfResults", 1);
        }
    }

    /**
     * Restores today's date, an empty address, ordering by closest only and ten results; called
     * from onResume and when leaving advanced search.
     */
    private void setDefaults() {
    	final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        mAddress.setText("");
        
        mOrderByBest.setChecked(false);
        mOrderByBestProducer.setChecked(false);
        mOrderByCheapest.setChecked(false);
        mOrderByClosest.setChecked(true);
        mOrderByExpensive.setChecked(false);
        mOrderByPriceQualityRatio.setChecked(false);
        mNoOfResults.check(R.id.no_of_results_ten);
        
        updateDateWidget();
    }

    /**
     * Always formats in English medium style regardless of the device locale; only the date part
     * of cal is used, so its time fields do not matter.
     */
    private void updateDateWidget() {
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
    	Calendar cal = Calendar.getInstance();
    	cal.set(mYear, mMonth, mDay);
    	
        mDate.setText(df.format(cal.getTime()));
    }
    
    /**
     * Stores the picked date, month zero-based as the picker gives it, and refreshes the label.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDateWidget();
        }
    };

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_DATE_ID = 0;

    public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Also returns true while a connection is still being set up.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
    
    public boolean isLocationEnabled() {		
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers, so an empty list means location cannot
		// be obtained.
		if (lm.getProviders(true).size() == 0) {
			return false;
		}
		return true;
	}
    
    /**
     * 
     * Takes message as a parameter and shows it to the user.
     * 
     * @param error
     */
    private void showErrors(String error) {
		// The dialog is not cancelable, so back does nothing and only the OK button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("")
	    	   .setMessage(error)
	    	   .setCancelable(false)
	    	   .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
	    			   dialog.dismiss();
	    		   }
	    	   });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
