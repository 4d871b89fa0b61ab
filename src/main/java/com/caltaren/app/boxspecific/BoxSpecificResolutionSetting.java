/*
 * Returns the given width and image type unchanged.
 */
package com.caltaren.app.boxspecific;

public class BoxSpecificResolutionSetting {
	public static int adjustSize(int width) {
		return width;
	}

	public static int adjustImageType(int type) {
		return type;
	}
}
