/*
 * Stand-in for the Samsung AdHub view. Ad services are not rebuilt here: the view inflates from a
 * layout and shows nothing.
 */
package com.sec.android.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdHubView extends FrameLayout {

	public AdHubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void stopAd() {
	}
}
