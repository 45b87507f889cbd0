/*
 * Applies a JSON change set to three local SQLite tables of product categories, subcategories and
 * products. sync reads the three arrays from the object held since construction, then walks
 * categories, subcategories and products in that order. Each entry's action of "u" inserts or
 * replaces a row by id, "d" deletes that id, and any other action is ignored. clearDatabase
 * empties all three tables in one transaction.
 */
package com.dortator.android.app.sync;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncProducts {
	private static final String TAG = "SyncProducts";
	
	private static final String ACTION_UPDATE = "u";
	private static final String ACTION_DELETE = "d";
	
	private JSONObject mData;
	private SQLiteDatabase mDatabase;
	
	public SyncProducts(SQLiteDatabase db, JSONObject data) {
		mData = data;
		mDatabase = db;
	}
	
	public boolean sync() {
		JSONArray categories, subcategories, products;
		
		try {
			// All three arrays are read before any write, so a missing key returns false with no
			// table changed.
			categories = (JSONArray)mData.get("categories");
			subcategories = (JSONArray)mData.get("subcategories");
			products = (JSONArray)mData.get("products");
		} catch (JSONException e) {
			return false;
		}
		
		// Entries that fail to parse or write are skipped one at a time, so true is still returned
		// after a partial apply.
		syncProductCategories(categories);
		syncProductSubcategories(subcategories);
		syncProducts(products);
		
		return true;
	}

	private void syncProductCategories(JSONArray categories) {
		for(int i=0, n=categories.length(); i<n; i++) {
			try {	
				JSONObject category = categories.getJSONObject(i);
				String action = category.getString("action");
				
				if (action.compareTo(ACTION_UPDATE) == 0) {
					ContentValues v = new ContentValues();
					v.put("_id", category.getInt("id"));
					v.put("name", category.getString("name"));
					// replaceOrThrow removes any row with the same _id and inserts the new one, so
					// "u" both creates and updates; for example
					// {"action":"u","id":5,"name":"Fruit"} leaves one row with _id 5.
					mDatabase.replaceOrThrow("product_category", null, v);
				} else if (action.compareTo(ACTION_DELETE) == 0) {
					// Deleting an id that has no row removes nothing and raises no error.
					mDatabase.delete("product_category", "_id = ?", new String[] { category.getString("id") });
				}
				
			} catch (JSONException | SQLException e) {
				// rows that fail to parse or write are skipped
			}
		}
	}
	
	private void syncProductSubcategories(JSONArray subcategories) {
		for(int i=0, n=subcategories.length(); i<n; i++) {
			try {
				JSONObject subcategory = subcategories.getJSONObject(i);
				String action = subcategory.getString("action");
				
				if (action.compareTo(ACTION_UPDATE) == 0) {
					ContentValues v = new ContentValues();
					v.put("_id", subcategory.getInt("id"));
					// A subcategory's pid is stored as its category_id.
					v.put("category_id", subcategory.getInt("pid"));
					v.put("name", subcategory.getString("name"));
					mDatabase.replaceOrThrow("product_subcategory", null, v);
				} else if (action.compareTo(ACTION_DELETE) == 0) {
					mDatabase.delete("product_subcategory", "_id = ?", new String[] { subcategory.getString("id") });
				}
				
			} catch (JSONException | SQLException e) {
				// rows that fail to parse or write are skipped
			}
		}
	}
	
	private void syncProducts(JSONArray products) {
		for(int i=0, n=products.length(); i<n; i++) {
			try {
				JSONObject product = products.getJSONObject(i);
				String action = product.getString("action");
				
				if (action.compareTo(ACTION_UPDATE) == 0) {
					ContentValues v = new ContentValues();
					v.put("_id", product.getInt("id"));
					// A product's pid is stored as its subcategory_id.
					v.put("subcategory_id", product.getInt("pid"));
					v.put("name", product.getString("name"));
					mDatabase.replaceOrThrow("product", null, v);
				} else if (action.compareTo(ACTION_DELETE) == 0) {
					mDatabase.delete("product", "_id = ?", new String[] { product.getString("id") });
				}
				
			} catch (JSONException | SQLException e) {
				// rows that fail to parse or write are skipped
			}
		}
	}
	
	public void clearDatabase() {
		try {
			// If any delete throws, endTransaction runs without setTransactionSuccessful, and all
			// three deletes roll back together.
			mDatabase.beginTransaction();
			mDatabase.delete("product", null, null);
			mDatabase.delete("product_subcategory", null, null);
			mDatabase.delete("product_category", null, null);
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
	}
}
