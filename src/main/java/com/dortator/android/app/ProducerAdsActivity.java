/*
 * Shows up to six banner images fetched from the server and opens a banner's link in a viewer app
 * when it is tapped. onCreate looks up six ImageViews and shows the title-bar progress spinner. It
 * then starts a background thread that requests the banner list with the screen density, downloads
 * each image in order and posts each decoded bitmap to the UI thread. Each banner's link is stored
 * in mUrls under the same index as its view. After the loop, one UI-thread task attaches all six
 * click listeners and hides the spinner; an empty or missing list ends early with a "no
 * recommendations" title.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dortator.android.app.http.FetchBanners;
import com.dortator.android.app.http.FlushedInputStream;
import com.dortator.android.app.http.Utils;

import java.io.InputStream;

import org.json.JSONArray;

/*
 * This class fetches ads from the server and starts intent for showing webpages
 * when user clicks on an ad.
 */
public class ProducerAdsActivity extends Activity {
  protected static final String TAG = "ProducerAdsActivity";
  /**
   * Slots 0 to 5 match the producer_ad_0 to producer_ad_5 views, and the same index selects the
   * entry in mUrls and in the fetched array.
   */
  ImageView[] mAdsImageView;
  /**
   * Written by the background thread; it is null or empty when the server returned nothing usable.
   */
  JSONArray mAdsJsonArray;
  /**
   * One instance serves both the banner list request and every image download.
   */
  FetchBanners mFetchBanners = new FetchBanners();
  // Up to six urls can be fetched from server.
  String[] mUrls = new String[6];
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this call comes before the
    // layout is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setTitle(R.string.dortator_recommends);
    setContentView(R.layout.producer_ads);

    // Max. there will be six ads visible
    mAdsImageView = new ImageView[6];
    mAdsImageView[0] = (ImageView)findViewById(R.id.producer_ad_0);
    mAdsImageView[1] = (ImageView)findViewById(R.id.producer_ad_1);
    mAdsImageView[2] = (ImageView)findViewById(R.id.producer_ad_2);
    mAdsImageView[3] = (ImageView)findViewById(R.id.producer_ad_3);
    mAdsImageView[4] = (ImageView)findViewById(R.id.producer_ad_4);
    mAdsImageView[5] = (ImageView)findViewById(R.id.producer_ad_5);

    // The spinner is turned off either by the empty-list branch or by the final UI task once the
    // listeners are attached.
    setProgressBarIndeterminateVisibility(true);

    // Everything below works on the views found above, so it runs after they are looked up. The
    // requests run on their own thread; the views change on the UI thread.
    new Thread(new Runnable() {
      public void run() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density in dpi is sent as the "dm" parameter, so 240 is sent as "240"; names and
        // values are matched by position in the two arrays.
        String dm = Integer.toString(metrics.densityDpi);
        String[] params_name = { "dm" };
        String[] params_value = { dm };
        mAdsJsonArray = mFetchBanners.fetchContentAsJsonArray( params_name, params_value );

        // Both null and an empty array end here, so the loop below never reads a null array.
        if (mAdsJsonArray == null || mAdsJsonArray.length() == 0) {
          runOnUiThread(new Runnable() {
            public void run() {
              setTitle(R.string.no_recommendations);
              setProgressBarIndeterminateVisibility(false);
            }
          });
          return;
        }

        // Both bounds apply: a list of nine entries still fills only indexes 0 to 5, and a list of
        // two leaves indexes 2 to 5 with no image and a null link.
        for (int i = 0; i < mAdsJsonArray.length() && i < 6; i++) {
          // A failure in one entry, such as a missing key or an I/O error, skips only that entry;
          // later entries still load.
          try {
            String imageUrl = mAdsJsonArray.getJSONObject(i).getString("src");
            InputStream is = mFetchBanners.fetchContentStream(imageUrl);
            if (is != null) {
              final Bitmap b = BitmapFactory.decodeStream(new FlushedInputStream(is));
              // Releases the connection, which the next image's request reuses.
              Utils.closeStreamQuietly(is);
              // Copied into a final local so the UI runnable captures this entry's view and not
              // the loop counter.
              final ImageView view = mAdsImageView[i];
              runOnUiThread(new Runnable() {
                public void run() {
                  view.setImageBitmap(b);
                }
              });
              // Stored only when the image request returned a stream. If "url" is missing, the
              // exception comes after the bitmap was posted, so the image shows but tapping it
              // does nothing.
              mUrls[i] = mAdsJsonArray.getJSONObject(i).getString("url");
            }
          } catch (Exception e) {
          }
        }
         
        // Runs after the loop has finished, so each mUrls slot is already either written or left
        // null when the listeners are attached.
        runOnUiThread(new Runnable() {
          public void run() {
            mAdsImageView[0].setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String url;
                // A view whose ad did not load has no link.
                if( mUrls[0] == null ) return;
                if( mUrls[0].startsWith("http://") || mUrls[0].startsWith("https://") ){
                  url = mUrls[0];
                } else {
                  url = "http://"+mUrls[0];
                }
                // If no installed app can handle the view intent, the tap is ignored instead of
                // crashing the activity.
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  myIntent.setData(Uri.parse(url));
                  startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
              }
            });

            // The listeners for views 1 to 5 repeat the same steps, each reading its own mUrls
            // index when tapped.
            mAdsImageView[1].setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String url;
                if( mUrls[1] == null ) return;
                if( mUrls[1].startsWith("http://") || mUrls[1].startsWith("https://") ){
                  url = mUrls[1];
                } else {
                  url = "http://"+mUrls[1];
                }
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  myIntent.setData(Uri.parse(url));
                  startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
              }
            });

            mAdsImageView[2].setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String url;
                if( mUrls[2] == null ) return;
                if( mUrls[2].startsWith("http://") || mUrls[2].startsWith("https://") ){
                  url = mUrls[2];
                } else {
                  url = "http://"+mUrls[2];
                }
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  myIntent.setData(Uri.parse(url));
                  startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
              }
            });

            mAdsImageView[3].setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String url;
                if( mUrls[3] == null ) return;
                if( mUrls[3].startsWith("http://") || mUrls[3].startsWith("https://") ){
                  url = mUrls[3];
                } else {
                  url = "http://"+mUrls[3];
                }
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  myIntent.setData(Uri.parse(url));
                  startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
              }
            });

            mAdsImageView[4].setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String url;
                if( mUrls[4] == null ) return;
                if( mUrls[4].startsWith("http://") || mUrls[4].startsWith("https://") ){
                  url = mUrls[4];
                } else {
                  url = "http://"+mUrls[4];
                }
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  myIntent.setData(Uri.parse(url));
                  startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
              }
            });

            mAdsImageView[5].setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                String url;
                if( mUrls[5] == null ) return;
                if( mUrls[5].startsWith("http://") || mUrls[5].startsWith("https://") ){
                  url = mUrls[5];
                } else {
                  url = "http://"+mUrls[5];
                }
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  myIntent.setData(Uri.parse(url));
                  startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
              }
            });

            // Reached only when the list was non-empty; the early-return branch hides the spinner
            // in the empty case.
            setProgressBarIndeterminateVisibility(false);
          }
        });
      }
    }).start();
  }
}
