/*
 * Creates one shared interstitial helper on first use and routes screen launches through it.
 * launchAfterAd either shows the ad with the launcher as its follow-up or runs the launcher
 * directly. onActivityStop reads the flag in ActivityStopHelper that launchAfterAd sets, so a stop
 * caused by the ad is told apart from the user leaving.
 */
package com.pelvemex.Dobson;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ads: a content banner, an interstitial before opening another screen, and the
 * interstitial's upkeep on activity stop and restart.
 */
final class AdHelper {

	/** The single installed interstitial helper, null until a screen first asks for ads. */
	static InterstitialHelperBase interstitial;

	private AdHelper() {
	}

	private static void installInterstitial() {
		if (interstitial == null) {
			// Created once and kept in the static field. The request starts loading at once, so
			// the first screen's launch may still find no ad ready.
			interstitial = new NetworkInterstitialHelper();
			interstitial.requestAd();
		}
	}

	/**
	 * Runs launcher after an interstitial, as the helper's ad state says, or at once when there is
	 * no interstitial to show.
	 */
	static void launchAfterAd(Activity activity, Runnable launcher) {
		installInterstitial();
		// When the helper is disabled or its ad is not ready, the launch is never delayed.
		if (interstitial.enabled && interstitial.isReadyToShow(activity)) {
			// The receiver keeps the item that the ad pauses.
			InterstitialHelperBase.appContext = activity.getApplicationContext();
			InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
			// Set before show, so the stop the ad causes is already ignored.
			ActivityStopHelper.adShowing = true;
			interstitial.show(activity, launcher);
		}
		else {
			launcher.run();
		}
	}

	/**
	 * Fills the container with the content banner. The ad network has no banner for this build,
	 * so the container stays empty and takes no space. Also preloads the interstitial.
	 */
	static void loadContentAd(Activity activity, LinearLayout container) {
		installInterstitial();
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** The app came back to the screen: asks for a new interstitial if none is loaded. */
	static void onAppRestart() {
		if (interstitial != null && !interstitial.isAdLoaded())
			interstitial.requestAd();
	}

	/**
	 * An activity stopped. A stop caused by the interstitial covering the app is ignored; otherwise
	 * the app left the screen and no longer follows the player for an ad.
	 */
	static void onActivityStop(Activity activity) {
		if (ActivityStopHelper.adShowing)
			return;
		InterstitialHelperBase.unregisterReceiver(activity.getApplicationContext());
	}
}
