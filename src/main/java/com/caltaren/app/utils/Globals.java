/*
 * Holds a compile-time flag, fixed to true, marking the build as a standalone system app.
 */
package com.caltaren.app.utils;

public final class Globals
{

	public static final boolean IS_STANDALONE_SYSTEM_APP = true;
	
}
