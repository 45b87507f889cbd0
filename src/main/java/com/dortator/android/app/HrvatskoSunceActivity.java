/*
 * Fetches the producer list once, at creation, and shows the names one per line.
 * PrintHrSunceProducers turns on the parent's spinner and fetches a JSON array in the background.
 * It joins each element's "name" into one string and hands that to updateProducers, which shows it
 * on the UI thread and reveals the label. onPostExecute turns the spinner off.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortator.android.app.http.FetchHrSunceProducers;

import org.json.JSONArray;
import org.json.JSONObject;

public class HrvatskoSunceActivity extends Activity {

	private final static String TAG = "HrvatskoSunceActivity";
	
	TextView mProducerlabel;
	TextView mProducers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hrvatsko_sunce);
		mProducerlabel = (TextView) findViewById(R.id.hr_sunce_producers_label);
		mProducers = (TextView) findViewById(R.id.hr_sunce_producers);			

		PrintHrSunceProducers print = new PrintHrSunceProducers();
		print.execute(this);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getParent().setTitle(getString(R.string.hrvatsko_sunce));
	}
	
	private class PrintHrSunceProducers extends AsyncTask<Context, Integer, String> {

		private JSONArray jsonProducers;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			addLoadingIndicator();			
		}

		@Override
		protected String doInBackground(Context... params) {
			FetchHrSunceProducers producers = new FetchHrSunceProducers();
			// Both arguments are null because this request sends no parameters.
			jsonProducers = producers.fetchContentAsJsonArray(null, null);
			
			if (jsonProducers != null && jsonProducers.length() > 0) {
				int length = jsonProducers.length();
								
				try {
					// Each name is followed by a newline, so producers A and B give "A\nB\n".
					StringBuilder sb = new StringBuilder();
					
					for (int i = 0; i < length; i++) {
						sb.append(((JSONObject) jsonProducers.get(i)).get("name"))
							.append("\n");
					}
					
					// This runs on the background thread, so updateProducers moves the view
					// changes onto the UI thread.
					updateProducers(sb.toString());
					
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);				
			removeLoadingIndicator();
		}
	}
	
	private void addLoadingIndicator() {
		getParent().setProgressBarIndeterminateVisibility(true);
	}

	private void removeLoadingIndicator() {
		getParent().setProgressBarIndeterminateVisibility(false);
	}
	
	private void updateProducers(final String producers) {
		runOnUiThread(new Runnable() {
			public void run() {
				mProducers.setText(producers);				
				// The label and list are made visible only when names arrive. An empty or failed
				// fetch leaves them as the layout defines them.
				mProducerlabel.setVisibility(View.VISIBLE);
				mProducers.setVisibility(View.VISIBLE);
            }
        });
	}
}
