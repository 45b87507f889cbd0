package com.dortator.android.app.config;

public class P {
	public static final boolean DEBUG   = false;
	public static final boolean PREMIUM = false; // false for free app
}
