package com.pelvemex.Dobson;

import android.app.Activity;

import adnetwork.InterstitialAd;

/**
 * Runs interstitials from the ad network. The pending action waits until the ad is dismissed; when
 * no ad is loaded, show() runs it at once.
 */
class NetworkInterstitialHelper extends InterstitialHelperBase {

	private final InterstitialAd ad = new InterstitialAd();

	NetworkInterstitialHelper() {
		ad.setAdListener(new InterstitialAd.AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				onAdFailed();
			}

			@Override
			public void onAdClosed() {
				onAdDismissed();
			}
		});
	}

	@Override
	protected boolean isAdLoaded() {
		return ad.isLoaded();
	}

	@Override
	protected void requestAd() {
		ad.loadAd();
	}

	@Override
	protected boolean tryShow(Activity activity) {
		if (!ad.isLoaded())
			return false;

		// The ad takes over the screen and sound; the receiver keeps the item that pauses.
		awaitingItem = true;
		ad.show();
		return true;
	}

	@Override
	protected boolean isReadyToShow(Activity activity) {
		return !activity.isFinishing();
	}

	@Override
	protected int getAdState() {
		return AdState.AFTER_DISMISS;
	}
}
