/*
 * Shows product search results on a Google map, either as a single product pin or as a full search
 * around a start point. The start point comes from geocoding an address given in the launching
 * intent, or else from the device's first location fix. If neither works, a dialog offers to
 * search anyway. A background step sends the search inputs to FetchProducts and stores the JSON
 * rows in mResults. Then, on the UI thread, it adds one pin overlay per row. Pins and the list
 * screen opened by the results button both refer to rows by their index in mResults, so taps and
 * list picks lead to the same popup.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dortator.android.app.http.FetchProducts;
import com.dortator.android.app.maps.PopUpLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends MapActivity {

	private static final String TAG = MapsActivity.class.getSimpleName();

	private MapView mMapView;

	private MapController mMapController;

	/**
	 * The map's own overlay list. Adding to it is what puts markers on the map, and the code here
	 * changes it only on the UI thread.
	 */
	private List<Overlay> mListOfOverlays;

	/**
	 * Search inputs copied from the launching intent by readSearchParams; fetchProducts turns them
	 * into request parameters.
	 */
	private String mParamAddress;
	private String mParamDate;
	private String mParamProduct;
	/**
	 * -1 means no product id was given, and the id is then sent with an empty value.
	 */
	private long mParamProductId;
	private boolean mParamOrderByBest;
	private boolean mParamOrderByBestProducer;
	private boolean mParamOrderByCheapest;
	private boolean mParamOrderByClosest;
	private boolean mParamOrderByExpensive;
	private boolean mParamOrderByPriceQualityRatio;
	/**
	 * -1 when the intent has no count; it is sent as is in the r parameter.
	 */
	private int mParamNoOfResults;

	/**
	 * Rows of the last search, written by fetchProducts on a background thread and read on the UI
	 * thread. It is null until a search returns, and drawProducts treats null as a failed search.
	 */
	private JSONArray mResults;
	/**
	 * Null in product-only mode, since onCreate creates it only when running a search.
	 */
	private MyLocationsOverlay mMyLocationOverlay;

	private ImageButton mCenterMe;
	private ImageButton mShowResults;

	private PopUpLayout mPopUpLayout;

	/**
	 * The geocoded start point. While it is null, MyLocationsOverlay falls back to the device fix.
	 */
	private GeoPoint mMyLocation;

	/**
	 * Set by the intent to show one product's pin instead of running a search.
	 */
	private boolean mProductOnly;
	private String mProductName;
	private GeoPoint mProductGeoPoint;

	/**
	 * Built from mResults on the first tap of the results button and reused afterwards, so later
	 * taps pass the same list.
	 */
	private ArrayList<HashMap<String, String>> mArrayListResults;

	private boolean mLocationCannotBeDetermined;

	/**
	 * Set by drawProducts so the results button can tell a failed or empty search from one still
	 * running.
	 */
	private boolean mSearchError;
	private boolean mNoProductsFound;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		mLocationCannotBeDetermined = false;

		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.searching));
		// requestWindowFeature must run before setContentView, or the platform throws. The spinner
		// it enables stays on until drawProducts or product-only mode turns it off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.maps);
		setProgressBarIndeterminateVisibility(true);

		// Must run before the branch on mProductOnly below, which reads the fields it fills.
		readSearchParams();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated once without a parent; showPopUp attaches it to the map when needed.
		mPopUpLayout = (PopUpLayout) inflater.inflate(R.layout.map_popup, null);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		RelativeLayout.LayoutParams layoutParams;
		// Below high density the popup is 200 by 200 pixels, otherwise 400 by 360; showPopUp uses
		// the same sizes.
		if (dm.densityDpi < DisplayMetrics.DENSITY_HIGH) {
			layoutParams = new RelativeLayout.LayoutParams(200, 200);
		} else {
			layoutParams = new RelativeLayout.LayoutParams(400, 360);
		}
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mPopUpLayout.setLayoutParams(layoutParams);

		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		mListOfOverlays = mMapView.getOverlays();
		// Clearing leaves only the overlays this activity adds on the map.
		mListOfOverlays.clear();

		if (mProductOnly) {

			mCenterMe = (ImageButton) findViewById(R.id.center_me);
			mCenterMe.setVisibility(View.GONE);

			mShowResults = (ImageButton) findViewById(R.id.show_results);
			mShowResults.setVisibility(View.GONE);

			setTitle(mProductName);
			setProgressBarIndeterminateVisibility(false);

			// Position 0 is never used as an index here, because ProductOverlay.onTap returns
			// early in product-only mode.
			ProductOverlay po = new ProductOverlay(mProductGeoPoint, 0);
			mListOfOverlays.add(po);

			mMapController.setZoom(10);
			mMapController.animateTo(mProductGeoPoint);
			mMapView.invalidate();

		} else {

			mMyLocationOverlay = new MyLocationsOverlay(this, mMapView);

			// A non-empty address wins over the device location; an empty string counts as no
			// address.
			if (mParamAddress != null && mParamAddress.length() > 0) {
				performGeocoding();
			} else {
				// enableMyLocation returns false when no location provider could be enabled, and
				// then the user is asked whether to search anyway.
				if (mMyLocationOverlay.enableMyLocation()) {
					mListOfOverlays.add(mMyLocationOverlay);
					performLocation();
				} else {
					locationCannotBeDetermined();
				}
			}

			mShowResults = (ImageButton) findViewById(R.id.show_results);
			mShowResults.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Opens the list only when the search returned at least one row. Otherwise a
					// toast tells why nothing is listed, with the flags checked in this order.
					if (mResults != null && mResults.length() != 0) {

						Intent intent = new Intent(MapsActivity.this, MapsProductsListActivity.class);

						if (mArrayListResults == null) {
							mArrayListResults = new ArrayList<HashMap<String, String>>();

							JSONObject result;
							int length = mResults.length();
							for (int i = 0; i < length; i++) {
								try {
									result = mResults.getJSONObject(i);

									HashMap<String, String> p = new HashMap<String, String>();
									p.put("category", result.getString("category"));
									// org.json's getString gives the text null for a JSON null, so
									// such rows show the searched product name instead.
									if (result.getString("name").compareTo("null") != 0) {
										p.put("name", result.getString("name"));
									} else {
										p.put("name", mParamProduct);
									}
									p.put("address", result.getString("address"));
									// The row's index in mResults, which the list returns.
									p.put("index", Integer.toString(i));

									// A row missing category, name or address is skipped. The rows
									// after it keep their own mResults index, so list picks still
									// point at the right row.
									mArrayListResults.add(p);
								} catch (JSONException e) {
									// ignore the row
								}
							}
						}

						intent.putExtra("results", mArrayListResults);

						// The list screen finishes with the picked row's index as its result code,
						// which onActivityResult reads.
						startActivityForResult(intent, 0);

					} else if (mLocationCannotBeDetermined) {
						Toast.makeText(MapsActivity.this, R.string.no_products_found, Toast.LENGTH_SHORT).show();
					} else if (mNoProductsFound) {
						Toast.makeText(MapsActivity.this, R.string.no_products_found, Toast.LENGTH_SHORT).show();
					} else if (mSearchError) {
						Toast.makeText(MapsActivity.this, R.string.search_error, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MapsActivity.this, R.string.searching, Toast.LENGTH_SHORT).show();
					}
				}
			});

			mCenterMe = (ImageButton) findViewById(R.id.center_me);
			mCenterMe.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Gives the geocoded start point when there is one, otherwise the last device
					// fix, or null before any fix.
					GeoPoint p = mMyLocationOverlay.getMyLocation();
					if (p != null) {
						mMapController.animateTo(p);
					} else {
						Toast.makeText(MapsActivity.this, R.string.unknown_location, Toast.LENGTH_SHORT).show();
					}
				}
			});

			mMapController.setZoom(10);
			mMapView.invalidate();
		}
	}

	/**
	 * Runs on its own thread, so the Geocoder lookup and the search do not block the UI thread.
	 */
	public void performGeocoding() {
		new Thread(new Runnable() {
			public void run() {

				Geocoder gc = new Geocoder(MapsActivity.this);

				try {

					// Asks for at most one match and uses the first.
					List<Address> addresses = gc.getFromLocationName(mParamAddress, 1);

					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);

						// GeoPoint takes microdegrees, e.g. a latitude of 48.5 becomes 48500000;
						// the int cast drops any further digits.
						int latitude = (int) (address.getLatitude() * 1E6);
						int longitude = (int) (address.getLongitude() * 1E6);

						// Must be set before the calls below. MyLocationsOverlay.getMyLocation,
						// and through it fetchProducts, read it to use this point as the search
						// location.
						mMyLocation = new GeoPoint(latitude, longitude);

						final MyLocationsOverlayGeoCodingFix loc = new MyLocationsOverlayGeoCodingFix();
						// Adding the marker is posted to the UI thread, which the other overlay
						// changes also use.
						runOnUiThread(new Runnable() {
							public void run() {
								mListOfOverlays.add(loc);
							}
						});

						mMapController.animateTo(mMyLocationOverlay.getMyLocation());

						// fetchProducts blocks on the network here, then drawProducts hands the
						// results to the UI thread.
						fetchProducts();
						drawProducts();

					} else {
						// No match and a failed lookup both end in the same dialog.
						locationCannotBeDetermined();
					}
				} catch (IOException e) {
					locationCannotBeDetermined();
				}
			}
		}).start();
	}

	public void performLocation() {
		// The runnable runs once the overlay gets its first fix, so the search uses a real
		// position. Any exception while centering or searching leads to the dialog instead.
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				try {
					mMapController.animateTo(mMyLocationOverlay.getMyLocation());

					fetchProducts();
					drawProducts();

				} catch (Exception e) {
					locationCannotBeDetermined();
				}
			}
		});
	}

	public void locationCannotBeDetermined() {

		// Yes runs the search with whatever location the overlay has, which fetchProducts sends as
		// -1 when there is none; No closes the activity.
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Kept off the UI thread because fetchProducts does network work.
					new Thread(new Runnable() {
						public void run() {
							fetchProducts();
							drawProducts();
						}
					}).start();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
				}
			}
		};

		// Also called from the location and geocoding threads, so the dialog is built on the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
				builder.setMessage(getString(R.string.ask_to_show_results))
						.setPositiveButton(getString(R.string.yes), dialogClickListener)
						.setNegativeButton(getString(R.string.no), dialogClickListener).show();
			}
		});
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; no route is drawn.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null in product-only mode. Turns location updates back on after onPause turned them off.
		if (mMyLocationOverlay != null && !mMyLocationOverlay.isMyLocationEnabled()) {
			mMyLocationOverlay.enableMyLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMyLocationOverlay != null) {
			// Stops location updates while the activity is hidden.
			mMyLocationOverlay.disableMyLocation();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// resultCode is the row's index in mResults set by MapsProductsListActivity. The -1 of
			// RESULT_OK (leaving with back) makes getJSONObject throw, so no popup is shown.
			JSONObject product = mResults.getJSONObject(resultCode);

			// A row missing latitude or longitude throws, and no popup is shown.
			double latitude = product.getDouble("latitude");
			double longitude = product.getDouble("longitude");

			GeoPoint p = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

			String text = getProductAsString(resultCode);

			showPopUp(text, p);

		} catch (JSONException e) {
			// ignore
		}
	}

	private void readSearchParams() {
		Intent intent = getIntent();

		// -1 marks a missing product id, which fetchProducts checks.
		mParamProductId = intent.getLongExtra("ProductId", -1);
		mParamProduct = intent.getStringExtra("Product");
		mParamAddress = intent.getStringExtra("Address");
		mParamDate = intent.getStringExtra("Date");
		mParamOrderByClosest = intent.getBooleanExtra("OrderByClosest", false);
		mParamOrderByBest = intent.getBooleanExtra("OrderByBest", false);
		mParamOrderByBestProducer = intent.getBooleanExtra("OrderByBestProducer", false);
		mParamOrderByCheapest = intent.getBooleanExtra("OrderByCheapest", false);
		mParamOrderByExpensive = intent.getBooleanExtra("OrderByExpensive", false);
		mParamOrderByPriceQualityRatio = intent.getBooleanExtra("OrderByPriceQualityRatio", false);
		mParamNoOfResults = intent.getIntExtra("NoOfResults", -1);

		mProductOnly = intent.getBooleanExtra("ProductOnly", false);
		mProductName = intent.getStringExtra("ProductName");

		// Missing coordinates default to 0, giving a pin at latitude 0, longitude 0.
		double lat = intent.getDoubleExtra("ProductLat", 0);
		double lng = intent.getDoubleExtra("ProductLng", 0);
		mProductGeoPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	private void showPopUp(String text, GeoPoint p) {
		// Removing first lets the same view be added again, since a view that already has a parent
		// cannot be added to another.
		mMapView.removeView(mPopUpLayout);
		// Undoes hidePopUp, which only hides the view.
		mPopUpLayout.setVisibility(View.VISIBLE);
		((TextView) mPopUpLayout.findViewById(R.id.popup_note)).setText(text);
		Point tapPts = new Point();
		mMapView.getProjection().toPixels(p, tapPts);

		// Centers the map 75 pixels above the point to leave room for the popup, which rises from
		// its bottom-center anchor at p. For example, a point at pixel (240, 400) centers the map
		// on the spot at (240, 325).
		GeoPoint np = mMapView.getProjection().fromPixels(tapPts.x, tapPts.y - 75);
		mMapController.animateTo(np);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		if (dm.densityDpi < DisplayMetrics.DENSITY_HIGH) {
			mMapView.addView(mPopUpLayout, new MapView.LayoutParams(200, 200, p, MapView.LayoutParams.BOTTOM_CENTER));
		} else {
			mMapView.addView(mPopUpLayout, new MapView.LayoutParams(400, 360, p, MapView.LayoutParams.BOTTOM_CENTER));
		}
	}

	private void hidePopUp() {
		// The view stays attached to the map until the next showPopUp removes and re-adds it.
		mPopUpLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds the popup text: name, address, a blank line, then one line per business-hours entry.
	 */
	private String getProductAsString(int index) {
		StringBuilder sb = new StringBuilder();

		// If a key is missing, the text built so far is returned, e.g. name and address without
		// hours.
		try {
			JSONObject product = mResults.getJSONObject(index);

			// JSONObject.NULL prints as null, so a missing name falls back to the searched
			// product.
			if (product.get("name").toString().compareTo("null") != 0) {
				sb.append(product.get("name")).append("\n");
			} else {
				sb.append(mParamProduct).append("\n");
			}

			sb.append(product.get("address")).append("\n\n");

			JSONArray bh = product.getJSONArray("business-hours");
			for (int i = 0, length = bh.length(); i < length; i++) {
				sb.append(bh.getString(i)).append("\n");
			}

		} catch (JSONException e) {
			// ignore
		}

		return sb.toString();
	}

	/**
	 * Marks the start point with the app's own icon and answers taps on it; its getMyLocation also
	 * supplies the search location.
	 */
	class MyLocationsOverlay extends MyLocationOverlay {

		public MyLocationsOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		@Override
		public void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLoc, long when) {
			Point screenPts = new Point();
			mapView.getProjection().toPixels(myLoc, screenPts);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_my_location);
			// Drawn 16 pixels left and 32 pixels up from the point, the same box onTap tests.
			canvas.drawBitmap(bmp, screenPts.x - 16, screenPts.y - 32, null);
		}

		@Override
		public boolean onTap(final GeoPoint p, final MapView mapView) {

			boolean tapped = false;

			if (getMyLocation() == null) {
				return tapped;
			}

			// Works in screen pixels, so the hit box has the same size at every zoom.
			Point myLocPts = new Point();
			mapView.getProjection().toPixels(getMyLocation(), myLocPts);

			Point tapPts = new Point();
			mapView.getProjection().toPixels(p, tapPts);

			// Horizontal check +-16:

			if ((myLocPts.x - 16) < tapPts.x && tapPts.x < (myLocPts.x + 16)) {

				// Vertical check:

				if ((myLocPts.y - 32) < tapPts.y && tapPts.y < myLocPts.y) {
					// Reached only for taps strictly inside the box. With the location at pixel
					// (100, 200), a tap at (110, 190) lands here, while one at (100, 200) does
					// not, since the bounds are exclusive.
					String text = getString(R.string.im_here);
					showPopUp(text, getMyLocation());
					tapped = true;
				} else {
					hidePopUp();
				}
			} else {
				// Any tap outside this marker hides the popup.
				hidePopUp();
			}

			return tapped;
		}

		@Override
		public GeoPoint getMyLocation() {

			// instanceof is also false for null, so until geocoding succeeds the overlay's own fix
			// is used.
			if (mMyLocation instanceof GeoPoint) {
				return mMyLocation;
			} else {
				return super.getMyLocation();
			}
		}
	}

	/**
	 * Marker for the geocoded start point. It is added only after mMyLocation is set, so draw has
	 * a point to project.
	 */
	class MyLocationsOverlayGeoCodingFix extends Overlay {

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			mapView.getProjection().toPixels(mMyLocation, screenPts);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_my_location);
			canvas.drawBitmap(bmp, screenPts.x - 16, screenPts.y - 32, null);
		}

		@Override
		public boolean onTap(final GeoPoint p, final MapView mapView) {

			boolean tapped = false;

			if (getMyLocation() == null) {
				return tapped;
			}

			Point myLocPts = new Point();
			mapView.getProjection().toPixels(getMyLocation(), myLocPts);

			Point tapPts = new Point();
			mapView.getProjection().toPixels(p, tapPts);

			// Horizontal check +-16:

			if ((myLocPts.x - 16) < tapPts.x && tapPts.x < (myLocPts.x + 16)) {

				// Vertical check:

				if ((myLocPts.y - 32) < tapPts.y && tapPts.y < myLocPts.y) {
					// Taps here show the start-address label instead of the current-location one.
					String text = getString(R.string.start_address);
					showPopUp(text, getMyLocation());
					tapped = true;
				} else {
					hidePopUp();
				}
			} else {
				hidePopUp();
			}

			return tapped;
		}

		public GeoPoint getMyLocation() {
			return mMyLocation;
		}
	}

	/**
	 * One result pin; mPosition is the row's index in mResults, used to build its popup text.
	 */
	class ProductOverlay extends Overlay {
		private GeoPoint mGeoPoint;
		private int mPosition;

		public ProductOverlay(GeoPoint p, int position) {
			mGeoPoint = p;
			mPosition = position;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			mapView.getProjection().toPixels(mGeoPoint, screenPts);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_product);
			canvas.drawBitmap(bmp, screenPts.x - 16, screenPts.y - 32, null);
		}

		@Override
		public boolean onTap(final GeoPoint p, final MapView mapView) {

			boolean tapped = false;

			// In product-only mode mResults is never filled, so there is no row to describe.
			if (mProductOnly) {
				return tapped;
			}

			Point pinPts = new Point();
			mapView.getProjection().toPixels(mGeoPoint, pinPts);

			Point tapPts = new Point();
			mapView.getProjection().toPixels(p, tapPts);

			// Horizontal check +-16:

			if ((pinPts.x - 16) < tapPts.x && tapPts.x < (pinPts.x + 16)) {

				// Vertical check:

				if ((pinPts.y - 32) < tapPts.y && tapPts.y < pinPts.y) {
					final String text = getProductAsString(mPosition);
					showPopUp(text, mGeoPoint);
					tapped = true;
				} else {
					hidePopUp();
				}
			} else {
				hidePopUp();
			}

			return tapped;
		}

	}

	/**
	 * Runs on a background thread. It builds six parallel name/value pairs from the search inputs
	 * and the start point, then stores the returned rows in mResults.
	 */
	private void fetchProducts() {
		String[] params = new String[6];
		String[] values = new String[6];

		params[0] = "product";
		values[0] = mParamProduct;

		// Without an id the key is still sent, with an empty value.
		if (mParamProductId != -1) {
			params[1] = "product_id";
			values[1] = Long.toString(mParamProductId);
		} else {
			params[1] = "product_id";
			values[1] = "";
		}

		try {
			params[2] = "loc";

			// With no location p is null, and the exception path sends loc as -1.
			GeoPoint p = mMyLocationOverlay.getMyLocation();

			double lat = ((float) p.getLatitudeE6()) / 1E6;
			double lng = ((float) p.getLongitudeE6()) / 1E6;

			// Sent as lat,lng in degrees.
			values[2] = new StringBuilder(Double.toString(lat)).append(",").append(lng).toString();

		} catch (Exception e) {
			params[2] = "loc";
			values[2] = "-1";
		}
		params[3] = "date";
		values[3] = mParamDate;

		// Each chosen ordering adds its code and a comma. For example, closest plus cheapest gives
		// c,ch, and the trailing comma is cut below to leave c,ch.
		StringBuilder sb = new StringBuilder();
		if (mParamOrderByClosest) {
			sb.append("c,");
		}
		if (mParamOrderByBest) {
			sb.append("b,");
		}
		if (mParamOrderByBestProducer) {
			sb.append("bp,");
		}
		if (mParamOrderByCheapest) {
			sb.append("ch,");
		}
		if (mParamOrderByExpensive) {
			sb.append("ex,");
		}
		if (mParamOrderByPriceQualityRatio) {
			sb.append("pqr,");
		}

		String order = sb.toString();

		// With no ordering chosen, slot 4 stays null in both arrays.
		if (order.length() > 0) {
			params[4] = "order";
			values[4] = order.substring(0, order.length() - 1);
		}

		params[5] = "r";
		values[5] = Integer.toString(mParamNoOfResults);

		FetchProducts products = new FetchProducts();
		// Blocks until FetchProducts returns; drawProducts must run after this.
		mResults = products.fetchContentAsJsonArray(params, values);
	}

	private void drawProducts() {
		// Both outcomes finish on the UI thread, which owns the overlays, title and spinner.
		if (mResults != null) {

			runOnUiThread(new Runnable() {
				public void run() {

					JSONObject row;
					int length = mResults.length();

					for (int i = 0; i < length; i++) {
						try {
							row = mResults.getJSONObject(i);

							double latitude = row.getDouble("latitude");
							double longitude = row.getDouble("longitude");

							GeoPoint p = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
							// The index i ties the pin to its row, so a skipped row does not shift
							// the numbering of the others.
							ProductOverlay po = new ProductOverlay(p, i);
							mListOfOverlays.add(po);

						} catch (JSONException e) {
							// skip the malformed row
						}
					}

					// Zero rows sets mNoProductsFound, which the results button reports.
					if (length == 0) {
						Toast.makeText(MapsActivity.this, R.string.no_products_found, Toast.LENGTH_SHORT).show();
						setTitle(getString(R.string.no_products_found));
						mNoProductsFound = true;
					} else {
						setTitle(getString(R.string.products_found));
					}
					setProgressBarIndeterminateVisibility(false);
				}
			});

		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MapsActivity.this, R.string.search_error, Toast.LENGTH_LONG).show();
					// Lets the results button report the failure instead of saying the search is
					// still running.
					mSearchError = true;
					setProgressBarIndeterminateVisibility(false);
					setTitle(getString(R.string.error));
				}
			});

		}
	}
}
