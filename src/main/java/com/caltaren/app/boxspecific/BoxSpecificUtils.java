/*
 * Answers feature checks from static settings: aspect control is offered only when
 * InStaticMemorySettings.genericBox is 0, and the hardware alpha setting only when hwAlphaBug is
 * 1.
 */
package com.caltaren.app.boxspecific;

import android.os.Build;

import com.caltaren.app.utils.InStaticMemorySettings;

public class BoxSpecificUtils {
	private static final boolean isVboxMx = Build.ID.startsWith("VBOX_MX_");
	private static final boolean isMxModel = Build.ID.matches("V[\\.0-9]*MX[0-9]*_[0-9]*");
	private static final boolean isM801Box = Build.ID.matches("VBOX_M801_[0-9]*");

	public static boolean hasAspectSetting() {
		return (InStaticMemorySettings.genericBox == 0);
	}

	public static boolean hasHardwareAlphaBugSetting() {
		return (InStaticMemorySettings.hwAlphaBug == 1);
	}
}
