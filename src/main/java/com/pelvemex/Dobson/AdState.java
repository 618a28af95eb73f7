/*
 * Plain int codes, not an enum, for when a helper runs its pending action; getAdState() returns
 * one of them and callers compare against these values.
 */
package com.pelvemex.Dobson;

/**
 * When an interstitial helper runs its pending action (InterstitialHelperBase.getAdState()).
 */
final class AdState {
	/** The action runs before the ad is shown. */
	static final int BEFORE_SHOW = 0;
	/** The action runs right after the ad is shown. */
	static final int AFTER_SHOW = 1;
	/** The action runs only if the ad fails. */
	static final int AFTER_FAILURE = 2;
	/** The action runs when the ad fails or is dismissed. */
	static final int AFTER_DISMISS = 3;

	private AdState() {
	}
}
