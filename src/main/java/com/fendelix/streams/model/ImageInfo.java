/*
 * Describes an image by URL with an optional size, a type code and a scaling mode, taken from the
 * int constants below. The constructors fill whichever fields are given and leave the rest at
 * their defaults.
 */
package com.fendelix.streams.model;

public class ImageInfo {
	public static final int SCALE_NONE = 0;
	public static final int SCALE_FENDELIX = 1;
	public static final int SCALE_FACEBOOK_PROFILE = 2;

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_MEDIA_THUMBNAIL = 1;
	public static final int TYPE_MAIN = 4;
	public static final int TYPE_SOCIAL_PROFILE = 6;

	public String url;
	/**
	 * -1 marks a width or height that no constructor was given.
	 */
	public int width = -1;
	public int height = -1;
	public int type = TYPE_UNKNOWN;
	public int scaleType = SCALE_NONE;

	public ImageInfo() {
	}

	/**
	 * Field-by-field copy; o must not be null.
	 */
	public ImageInfo(ImageInfo o) {
		this.url = o.url;
		this.width = o.width;
		this.height = o.height;
		this.type = o.type;
		this.scaleType = o.scaleType;
	}

	public ImageInfo(int type, String url) {
		this.type = type;
		this.url = url;
	}

	public ImageInfo(int type, String url, int width, int height) {
		this.type = type;
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public ImageInfo(int type, String url, int width, int height, int scaleType) {
		this.type = type;
		this.url = url;
		this.width = width;
		this.height = height;
		this.scaleType = scaleType;
	}

	/**
	 * Width and height stay -1 here, so the size is unknown while the scaling mode is set.
	 */
	public ImageInfo(int type, String url, int scaleType) {
		this.type = type;
		this.url = url;
		this.scaleType = scaleType;
	}

	public ImageInfo(String url) {
		this.url = url;
	}

	public ImageInfo(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

}
