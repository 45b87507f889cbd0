package com.dortator.android.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * About the application, opened from MainActivity's options menu.
 */
public class AppInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_info);
	}
}
