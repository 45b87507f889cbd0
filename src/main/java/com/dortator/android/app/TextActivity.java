package com.dortator.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the "title" and "text" extras as a plain text page.
 */
public class TextActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		setContentView(R.layout.text);
		((TextView) findViewById(R.id.text)).setText(getIntent().getStringExtra("text"));
	}
}
