/*
 * Contract that turns a source bitmap into a result bitmap, identified by key().
 */
package com.telrevan.android.views.roundimage;

import android.graphics.Bitmap;

public interface Transformation {
	
	Bitmap transform(Bitmap source);
	String key();
	
}
