/*
 * Pairs a Bitmap with a URL string in two public fields.
 */
package com.fendelix.streams.model;

import android.graphics.Bitmap;

public class BitmapWithUrl {
	public Bitmap bitmap;
	public String url;
}
