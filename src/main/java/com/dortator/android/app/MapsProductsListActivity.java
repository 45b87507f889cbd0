package com.dortator.android.app;

import android.app.Activity;
import android.app.ListActivity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the search results and returns the tapped row's index in them as the result code.
 */
public class MapsProductsListActivity extends ListActivity {

	ArrayList<HashMap<String, String>> mArrayListResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.products_found));
		setContentView(R.layout.listview);

		mArrayListResults = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("results");

		// SimpleCursorAdapter requires an "_id" column; the row's index in the results fills it.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "category", "name", "address" });

		HashMap<String, String> result;
		int length = mArrayListResults.size();
		for (int i = 0; i < length; i++) {

			result = mArrayListResults.get(i);
			c.addRow(new Object[] { result.get("index"), result.get("category"), result.get("name"), result.get("address") });
		}

		// The cursor's lifecycle follows this activity's.
		startManagingCursor(c);

		// Views the category, name and address columns are bound to
		int[] to = new int[] { R.id.category, R.id.name, R.id.address };

		// Now create a simple cursor adapter and set it to display
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.map_product_list_item, c, new String[] {
				"category", "name", "address" }, to);
		setListAdapter(adapter);

		// The default result is RESULT_OK (-1), which matches no row in MapsActivity, so leaving
		// with back shows no popup.
		setResult(Activity.RESULT_OK);
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// MapsActivity reads this result code as an index into its results.
		setResult((int) id);
		finish();
	}

}
