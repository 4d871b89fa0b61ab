/*
 * Holds mutable process-wide settings with defaults in static fields: check timeouts and retries,
 * user agents, a check URL and device flags. Values last only as long as the process.
 */
package com.caltaren.app.utils;

public class InStaticMemorySettings {
	public static int vpnCheckHeadRequestTimeout 					= 2000;
	public static int vpnCheckHeadRequestTryCount 					= 3;
	public static int vpnCheckHeadRequestMaxTryCountTime 			= 4000;
	public static float vpnCheckHeadRequestTimeoutGrowFactor 		= 1;
	public static String internetCheckUrl							= null;
	public static String playerUserAgent 							= null;
	public static String pvrUserAgent 								= null;
	public static int genericBox 									= 1;
	public static int hwAlphaBug 									= 1;
	public static String defaultKeyLayout 							= null;
}
