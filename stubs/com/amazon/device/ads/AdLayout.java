/*
 * Stand-in for the Amazon ads view. Ad services are not rebuilt here: the view inflates from a
 * layout and shows nothing.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void destroy() {
	}
}
