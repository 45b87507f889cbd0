/*
 * Shows the static info_dortator layout, which InfoActivity's header opens.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.os.Bundle;

public class InfoDortatorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_dortator);
	}
}
