package com.dortator.android.app.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The panel that MapsActivity places over a pin (root of layout map_popup).
 */
public class PopUpLayout extends LinearLayout {

	public PopUpLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
