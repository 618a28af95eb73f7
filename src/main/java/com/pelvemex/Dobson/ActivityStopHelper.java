/*
 * Holds one static flag that AdHelper sets before it shows an interstitial, so that
 * AdHelper.onActivityStop can ignore the stop the interstitial causes.
 */
package com.pelvemex.Dobson;

/**
 * Tells an activity stop caused by an interstitial covering the app from the app leaving the
 * screen.
 */
final class ActivityStopHelper {
	/** Set by AdHelper before an interstitial is shown, cleared once it is finished. */
	static boolean adShowing;

	/** The interstitial is finished (shown and gone, failed, or never shown). Safe to call twice. */
	static void onAdFinished() {
		adShowing = false;
	}

	private ActivityStopHelper() {
	}
}
