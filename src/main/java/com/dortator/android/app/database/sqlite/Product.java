package com.dortator.android.app.database.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Tablica za pohranu proizvoda, podkategorija i kategorija proizvoda
 */
public class Product extends SQLiteOpenHelper {

    private static final String TAG = "Product";

    public static final String DB_NAME                     = "products.db";
    public static final String DB_TABLE_PRODUCT            = "product";
    public static final String DB_TABLE_PRODUCT_SUBCATEGORY= "product_subcategory";
    public static final String DB_TABLE_PRODUCT_CATEGORY   = "product_category";
    public static final int    DB_VERSION                  = 1;

    private static final String DB_CREATE_TABLE_PRODUCT =
            "CREATE TABLE " + DB_TABLE_PRODUCT + "(" +
                    "_id INTEGER PRIMARY KEY," +
                    "subcategory_id INTEGER NOT NULL," +
                    "name TEXT NOT NULL" +
                    ");";

    private static final String DB_CREATE_TABLE_PRODUCT_SUBCATEGORY =
            "CREATE TABLE " + DB_TABLE_PRODUCT_SUBCATEGORY + "(" +
                    "_id INTEGER PRIMARY KEY," +
                    "category_id INTEGER NOT NULL," +
                    "name TEXT NOT NULL" +
                    ");";

    private static final String DB_CREATE_TABLE_PRODUCT_CATEGORY =
            "CREATE TABLE " + DB_TABLE_PRODUCT_CATEGORY + "(" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT NOT NULL" +
                    ");";

    public Product(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // -- 1) >  product_category
        db.execSQL(DB_CREATE_TABLE_PRODUCT_CATEGORY);

        // -- 2) >  product_subcategory
        //          category_id refers to product_category(_id)
        db.execSQL(DB_CREATE_TABLE_PRODUCT_SUBCATEGORY);

        // -- 3) >  product
        //          subcategory_id refers to product_subcategory(_id)
        db.execSQL(DB_CREATE_TABLE_PRODUCT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
/*********************************************************************************************/
/**                      PRODUCT CATEGORIES                                                 **/
/*********************************************************************************************/
    /**
     * Get list of all product categories, ordered by name
     *
     * @param limit LIMIT clause (without "LIMIT")
     * @return Cursor, caller have to close
     */
    public Cursor fetchProductCategories(String limit){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Product.DB_TABLE_PRODUCT_CATEGORY,
                new String[]{"_id", "name"},
                null,
                null,
                null,
                null,
                "name",
                limit
        );
    }

    /**
     * Fetch all product category names in simple array
     *
     * @param limit LIMIT clause (without "LIMIT")
     * @return category names, empty array if there are none
     */
    public String[] fetchAllProductCategoriesAsArray(String limit) {
        Cursor cursor = fetchProductCategories(limit);
        String[] product_categories;
        if (cursor.getCount() > 0) {
            product_categories = new String[cursor.getCount()];
            int counter = 0;
            while (cursor.moveToNext()) {
                product_categories[counter++] = cursor.getString(
                        cursor.getColumnIndex("name")
                );
            }
            cursor.close();
        } else {
            cursor.close();
            product_categories = new String[]{};
        }
        return product_categories;
    }

/*********************************************************************************************/
/**                      PRODUCT SUBCATEGORIES                                              **/
/*********************************************************************************************/
    /**
     * Fetch all product subcategories, ordered by name
     *
     * @param limit LIMIT clause (without "LIMIT")
     * @return Cursor, caller have to close
     */
    public Cursor fetchProductSubcategories(String limit){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Product.DB_TABLE_PRODUCT_SUBCATEGORY,
                new String[]{"_id", "name"},
                null,
                null,
                null,
                null,
                "name",
                limit
        );
    }

    /**
     * Fetch product subcategories by category ID, ordered by name
     *
     * @param category_id ID of category to fetch
     * @param limit LIMIT clause (without "LIMIT")
     * @return Cursor, caller have to close
     */
    public Cursor fetchProductSubcategories(String category_id, String limit){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Product.DB_TABLE_PRODUCT_SUBCATEGORY,
                new String[]{"_id", "name"},
                "category_id = ?",
                new String[]{category_id},
                null,
                null,
                "name",
                limit
        );
    }

    /**
     * Fetch all product subcategory names in simple array
     *
     * @param limit LIMIT clause (without "LIMIT")
     * @return subcategory names, empty array if there are none
     */
    public String[] fetchAllProductSubcategoriesAsArray(String limit) {
        Cursor cursor = fetchProductSubcategories(limit);
        String[] product_subcategories;
        if (cursor.getCount() > 0) {
            product_subcategories = new String[cursor.getCount()];
            int counter = 0;
            while (cursor.moveToNext()) {
                product_subcategories[counter++] = cursor.getString(
                        cursor.getColumnIndex("name")
                );
            }
            cursor.close();
        } else {
            cursor.close();
            product_subcategories = new String[]{};
        }
        return product_subcategories;
    }

/*********************************************************************************************/
/**                      PRODUCTS                                                           **/
/*********************************************************************************************/
    /**
     * Fetch product by ID
     *
     * @param id Product ID
     * @return Product NAME
     */
    public String fetchProductById(long id){
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query(
                Product.DB_TABLE_PRODUCT,
                new String[]{"name"},
                "_id = ?",
                new String[] {Long.toString(id)},
                null,
                null,
                null
        );
        // With no such row, getString throws CursorIndexOutOfBoundsException, which the search
        // form reports as no product selected.
        try {
            cursor.moveToFirst();
            return cursor.getString(
                    cursor.getColumnIndex("name")
            );
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetch all products in list, ordered by name
     *
     * @param limit LIMIT clause (without "LIMIT")
     * @return Cursor, caller have to close
     */
    public Cursor fetchProducts(String limit){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Product.DB_TABLE_PRODUCT,
                new String[]{"_id", "name"},
                null,
                null,
                null,
                null,
                "name",
                limit
        );
    }

    /**
     * Fetch all products in list by subcategory ID, ordered by name
     *
     * @param subcategory_id Product subcategory ID to fetch products
     * @param limit LIMIT clause (without "LIMIT")
     * @return Cursor, caller have to close
     */
    public Cursor fetchProducts(String subcategory_id, String limit){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Product.DB_TABLE_PRODUCT,
                new String[]{"_id", "name"},
                "subcategory_id = ?",
                new String[]{subcategory_id},
                null,
                null,
                "name",
                limit
        );
    }

    /**
     * Fetch all product names in simple array
     *
     * @param limit LIMIT clause (without "LIMIT")
     * @return product names, empty array if there are none
     */
    public String[] fetchAllProductsAsArray(String limit) {
        Cursor cursor = fetchProducts(limit);
        String[] products;
        if (cursor.getCount() > 0) {
            products = new String[cursor.getCount()];
            int counter = 0;
            while (cursor.moveToNext()) {
                products[counter++] = cursor.getString(
                        cursor.getColumnIndex("name")
                );
            }
            cursor.close();
        } else {
            cursor.close();
            products = new String[]{};
        }
        return products;
    }
}
