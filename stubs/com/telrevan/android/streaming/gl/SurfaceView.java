/*
 * Stand-in for the streaming library's OpenGL preview surface: a plain SurfaceView that layouts
 * inflate. The camera that would draw into it is not rebuilt here, so it shows no frames.
 */
package com.telrevan.android.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {

	public SurfaceView(Context context) {
		super(context);
	}

	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
