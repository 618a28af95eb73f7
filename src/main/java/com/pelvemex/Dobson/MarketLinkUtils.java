/*
 * Answers the build-target questions with constants and opens store links with a fallback: a view
 * intent for the app URI is tried first, then one for the web URL, and a toast appears if both
 * fail. Both intents get FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 */
package com.pelvemex.Dobson;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Which store this build is for, and opening a store link.
 */
final class MarketLinkUtils {

	private MarketLinkUtils() {
	}

	/** This build is not for the Amazon store. */
	static boolean isAmazonBuild() {
		return false;
	}

	/** The Amazon ASIN for a store sub-link; this build knows none, so it is "". */
	static String getAmazonAsin(String subLink) {
		return "";
	}

	/** This build is not for an alternate store. */
	static boolean isAlternateMarketBuild() {
		return false;
	}

	/** The alternate store's URL for a sub-link; this build has no alternate store, so it is "". */
	static String getAlternateMarketUrl(Context ctx, String subLink) {
		return "";
	}

	/**
	 * Opens appUri in the store app, or webUrl in a browser when nothing handles appUri. When neither
	 * can be opened it says so in a toast.
	 */
	static void openMarketLink(Context ctx, String appUri, String webUrl) {
		// Only ActivityNotFoundException moves on to the next step; any other exception from
		// startActivity is passed to the caller.
		try {
			ctx.startActivity(viewIntent(ctx, appUri));
		}
		catch (ActivityNotFoundException e) {
			try {
				ctx.startActivity(viewIntent(ctx, webUrl));
			}
			catch (ActivityNotFoundException e2) {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context ctx, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// The platform requires a new task when an activity is started from outside an Activity.
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
