/*
 * Shows the details of one producer whose id arrives in the "ProducerID" intent extra. onCreate
 * sets up the layout and the progress spinner, caches each section's layout and text view, then
 * starts GetProducerInfo. That task requests the producer as JSON off the UI thread, copies every
 * field into final locals, builds one tappable TextView per product and posts one runnable that
 * fills the sections through the set* methods. Each set* method shows its section only when it has
 * text to show and hides the section otherwise.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortator.android.app.http.FetchProducerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Class fetches and displays producer properties
public class ProducerInfoActivity extends Activity {
  private static final String TAG = "ProducerInfoActivity";
  private TextView mAddress;
  /**
   * Each text view has a wrapping layout; the set* methods switch the layout's visibility, not the
   * text view's.
   */
  private LinearLayout mAddressLayout;
  private TextView mBusinessHours;
  private LinearLayout mBusinessHoursLayout;
  private TextView mContact;
  private LinearLayout mContactLayout;
  private TextView mDescription;
  private LinearLayout mDescriptionLayout;
  private TextView mGrade;
  private LinearLayout mGradeLayout;
  /**
   * mHrSunce has no wrapping layout, so its own visibility is switched.
   */
  private TextView mHrSunce;
  private TextView mOib;
  private LinearLayout mOibLayout;
  /**
   * Receives one TextView per product and is made visible only when the product list is non-empty.
   */
  private LinearLayout mOtherProductsLayout;
  private TextView mProducer;
  private LinearLayout mProducerLayout;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(getString(R.string.producer_info));
    // Only setContentView has to follow requestWindowFeature; setting the title first does not
    // affect this.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.producer_info);
    setProgressBarIndeterminateVisibility(true);

    mProducerLayout = (LinearLayout)findViewById(R.id.producer_layout);
    mOibLayout = (LinearLayout)findViewById(R.id.oib_layout);
    mContactLayout = (LinearLayout)findViewById(R.id.contact_layout);
    mAddressLayout = (LinearLayout)findViewById(R.id.address_layout);
    mBusinessHoursLayout = (LinearLayout)findViewById(R.id.business_hours_layout);
    mGradeLayout = (LinearLayout)findViewById(R.id.grade_layout);
    mDescriptionLayout = (LinearLayout)findViewById(R.id.description_layout);
    mOtherProductsLayout = (LinearLayout)findViewById(R.id.other_products_layout);

    // Find all TextViews for later updates
    mProducer = (TextView) findViewById(R.id.producer_text);
    mOib = (TextView) findViewById(R.id.oib_text);
    mContact = (TextView) findViewById(R.id.contact_text);
    mAddress = (TextView) findViewById(R.id.address_text);
    mBusinessHours = (TextView) findViewById(R.id.business_hours_text);
    mGrade = (TextView) findViewById(R.id.grade_text);
    mDescription = (TextView) findViewById(R.id.description_text);
    mHrSunce = (TextView) findViewById(R.id.hr_sunce_text);

    // start new thread for http requests to the server
    GetProducerInfo getInfo = new GetProducerInfo();
    // The activity is passed as the argument, but doInBackground reads the id from this activity's
    // intent and does not use the argument.
    getInfo.execute(this);
  }

  /**
   * Replaces the window title only for a non-empty name; null or "" keeps the current title.
   */
  protected void setProducerTitle(String producer) {
    if( producer != null && producer.length() > 0 ) {
      setTitle(producer);
    }
  }

  /**
   * Null and empty input both hide the row and clear the text, so an earlier value never stays on
   * screen.
   */
  protected void setProducer(String producer) {
    if( producer != null && producer.length() > 0 ) {
      mProducerLayout.setVisibility(View.VISIBLE);
      mProducer.setText(producer);
    } else {
      mProducerLayout.setVisibility(View.GONE);
      mProducer.setText("");
    }
  }

  protected void setOib(String oib) {
    if( oib != null && oib.length() > 0 ) {
      mOibLayout.setVisibility(View.VISIBLE);
      mOib.setText(oib);
    } else {
      mOibLayout.setVisibility(View.GONE);
      mOib.setText("");
    }
  }

  /**
   * Joins the non-empty entries with newlines and then drops the trailing one, so {"a", "", "b"}
   * builds "a\nb\n" and shows "a\nb". An empty array, or one with only empty entries, hides the
   * section.
   */
  protected void setContact(String[] contact) {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i< contact.length; i++) {
      if(contact[i].length() > 0) {
        sb.append(contact[i]).append("\n");
      }
    }
    String contactString = sb.toString();
    if( contactString != null && contactString.length() > 0 ) {
      mContactLayout.setVisibility(View.VISIBLE);
      contactString = contactString.substring(0, contactString.length()-1); // remove last \n
      mContact.setText(contactString);
    } else {
      mContactLayout.setVisibility(View.GONE);
      mContact.setText("");
    }
  }

  protected void setAddress(String address) {
    if( address != null && address.length() > 0 ) {
      mAddressLayout.setVisibility(View.VISIBLE);
      mAddress.setText(address);
    } else {
      mAddressLayout.setVisibility(View.GONE);
      mAddress.setText("");
    }
  }

  /**
   * Uses the same joining as setContact: empty entries are dropped, and the row hides when nothing
   * is left.
   */
  protected void setBusinessHours(String[] businessHours) {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i< businessHours.length; i++) {
      if(businessHours[i].length() > 0) {
        sb.append(businessHours[i]).append("\n");
      }
    }
    String businessHoursString = sb.toString();
    if( businessHoursString != null && businessHoursString.length() > 0 ) {
      mBusinessHoursLayout.setVisibility(View.VISIBLE);
      businessHoursString = businessHoursString.substring(0, businessHoursString.length()-1); // remove last \n
      mBusinessHours.setText(businessHoursString);
    } else {
      mBusinessHoursLayout.setVisibility(View.GONE);
      mBusinessHours.setText("");
    }
  }

  protected void setGrade(String grade) {
    // The check compares exact text, so "0.0" hides the grade while "0" or "0.00" would still
    // show.
    if( grade != null && grade.length() > 0 && grade.compareTo("0.0") != 0 ) {
      mGradeLayout.setVisibility(View.VISIBLE);
      mGrade.setText(grade);
    } else {
      mGradeLayout.setVisibility(View.GONE);
      mGrade.setText("");
    }
  }

  protected void setDescription(String description) {
    if( description != null && description.length() > 0 ) {
      mDescriptionLayout.setVisibility(View.VISIBLE);
      mDescription.setText(description);
    } else {
      mDescriptionLayout.setVisibility(View.GONE);
      mDescription.setText("");
    }
  }
  
  /**
   * This only ever shows the label; nothing in this class hides it again.
   */
  protected void showHrSunceSystemLabel() {
    mHrSunce.setVisibility(View.VISIBLE);
  }
  
  // Fetches producer data in the background and updates the screen when done
  private class GetProducerInfo extends AsyncTask<Context, Integer, String> {
    @Override
    protected String doInBackground(Context... params) {
      // Fetch producer data from the server
      FetchProducerInfo info = new FetchProducerInfo();
  
      Intent intent = getIntent();
      // A missing extra gives -1, which is still sent to the server as the id "-1".
      long id = intent.getLongExtra("ProducerID", -1);

      // A null result skips every update, the same as a JSON error.
      JSONObject json = info.fetchContentAsJsonObject( new String[]{ "id" }, new String[]{ Long.toString(id) } );
      try {
        if( json != null ) {
          final String producer = json.getString("producer");
          final String oib = json.getString("oib");
          final String address = json.getString("address");
          final String grade = json.getString("grade");
          final String description = json.getString("description");
          final boolean hr_sunce = json.getBoolean("hrsunce");
          JSONArray jsonContact = json.getJSONArray("contact");
          int length = jsonContact.length();
          final String[] contact = new String[length];
          // The values are copied into plain arrays so the UI runnable can capture them as final
          // values.
          for(int i=0; i<length; i++) {
            contact[i] = jsonContact.getString(i);
          }
          JSONArray jsonBusinessHours = json.getJSONArray("business-hours");
          length = jsonBusinessHours.length();
          final String[] businessHours = new String[length];
          for(int i=0; i<length; i++) {
            businessHours[i] = jsonBusinessHours.getString(i);
          }
          final JSONArray jsonProducts = json.getJSONArray("products");
          final int pr_length = jsonProducts.length();
          // The views are built on this thread but attached to the layout only inside the UI
          // runnable below.
          final TextView[] other_products = new TextView[pr_length];
          for(int i=0; i<pr_length; i++) {
            // Final so that each click listener keeps a reference to its own product object.
            final JSONObject product = jsonProducts.getJSONObject(i);
            other_products[i] = new TextView(ProducerInfoActivity.this);
            other_products[i].setTextColor(0xff4c66f3);
            other_products[i].setTextSize(14);
            SpannableString content = new SpannableString(product.getString("name"));
            // The underline covers the whole name, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            other_products[i].setText(content);
            other_products[i].setPadding(3,3,3,3);
            other_products[i].setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                // Opens MapsActivity in single-product mode with the product's name and
                // coordinates. "lat" and "long" are read as strings and parsed to doubles, and a
                // missing key makes the tap do nothing.
                try {
	                Intent i = new Intent(ProducerInfoActivity.this, MapsActivity.class);
	                i.putExtra("ProductOnly", true);
	                i.putExtra("ProductName", product.getString("name"));
	                i.putExtra("ProductLat", Double.parseDouble(product.getString("lat")));
	                i.putExtra("ProductLng", Double.parseDouble(product.getString("long")));
	                startActivity(i);
                } catch(JSONException e) {}
              }
            });
          }
          
          // After http request's done we can update the screen with new data
         runOnUiThread(new Runnable(){
            public void run() {
              // With no products, the section keeps the visibility set in the layout.
              if( pr_length > 0 ) {
                for(int i=0; i<pr_length; i++) {
                  mOtherProductsLayout.addView(other_products[i]);
                }
                mOtherProductsLayout.setVisibility(View.VISIBLE);
              }
              // All fields are applied in this one runnable, so the screen changes in a single
              // step.
              setProducer(producer);
              setOib(oib);
              setContact(contact);
              setAddress(address);
              setBusinessHours(businessHours);
              setGrade(grade);
              setDescription(description);
              // A false flag does nothing, which leaves the label as the layout defines it.
              if( hr_sunce ) {
                showHrSunceSystemLabel();
              }
              // Reached only when the data was parsed without an error.
              setProgressBarIndeterminateVisibility(false);
            }
          });
        }
      } catch (JSONException e) {
      }
      // The result is not used: no onPostExecute is overridden, and all UI work has already gone
      // through runOnUiThread.
      return null;
    }
  }
}
