package com.synetro.android.models;

/**
 * A width and height in pixels. Also the "target" object of ClusterAsset, read by Gson from the
 * fields, so the field names are the JSON keys.
 */
public class Size {

	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
