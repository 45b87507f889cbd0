/*
 * Shows one offer's title, abstract and HTML text. onCreate turns on the title-bar spinner and
 * starts GetOfferInfo. Its background step reads the "id" extra, fetches that offer as a JSON
 * object and posts the three strings to the UI thread, where the setters fill the views and hide
 * the spinner. Links in the text are tappable, and dispatchTouchEvent swallows
 * ActivityNotFoundException so that tapping a link no app can open does not end the activity.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.dortator.android.app.http.FetchCurrentOfferInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentOfferInfoActivity extends Activity {

	private static final String TAG = "CurrentOfferInfoActivity";	
	
	private TextView mAbs;
	private TextView mText;
	
	@Override
 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.current_offer_info);
		setProgressBarIndeterminateVisibility(true);
		mAbs = (TextView) findViewById(R.id.current_offer_abstract);
		mText = (TextView) findViewById(R.id.current_offer_text);
		GetOfferInfo getInfo = new GetOfferInfo();
		getInfo.execute(this);
	}
	
	private void setOfferTitle(String title) {
		setTitle(title);
	}
	
	private void setOfferAbstract(String abs) {
		// The abstract is wrapped in b tags and parsed as HTML, so any markup inside it is
		// rendered rather than shown as text.
		mAbs.setText(Html.fromHtml("<b>" + abs  + "</b>"));
	}

	private void setOfferText(String text) {
		mText.setText(Html.fromHtml(text));
		// Without LinkMovementMethod, links parsed from the HTML would be drawn but would not
		// respond to taps.
		mText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Ignores ActivityNotFoundException thrown when a touched link has no activity to handle it
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Starts true so that a touch whose dispatch throws still counts as handled.
		boolean result = true;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (ActivityNotFoundException e) {}
		
		return result;
	}
	
	private class GetOfferInfo extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			FetchCurrentOfferInfo info = new FetchCurrentOfferInfo();
			// Falls back to -1 when the launching intent has no "id", and that value is sent as
			// the string "-1".
			long id = getIntent().getLongExtra("id", -1);
			JSONObject json = info.fetchContentAsJsonObject(
					new String[] {"id"}, 
					new String[] {Long.toString(id)});
			
			if (json != null) {
				try {
					final String title = json.getString("title");
					final String abs = json.getString("abstract");
					final String text = json.getString("text");

					// Views may only be changed on the UI thread, so the values are posted there.
					// All three keys are read first, so a missing key throws before any view
					// changes.
					runOnUiThread(new Runnable() {
						public void run() {
							setOfferTitle(title);
							setOfferAbstract(abs);
							setOfferText(text);
							setProgressBarIndeterminateVisibility(false);
						}
					});
					
				} catch (JSONException e) {}
			}
			
			return null;
		}
		
	}
}
