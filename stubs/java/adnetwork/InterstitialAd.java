/*
 * loadAd reports no-fill at once, only to a listener set beforehand.
 */
package adnetwork;

/**
 * Stands in for the ad network's interstitial ad, which is not part of this build. This stand-in
 * never has an ad: every load answers no-fill, so isLoaded() stays false and nothing is shown.
 */
public class InterstitialAd {
	public static final int ERROR_NO_FILL = 3;

	public interface AdListener {
		void onAdFailedToLoad(int errorCode);
		void onAdClosed();
	}

	private AdListener listener;

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null)
			listener.onAdFailedToLoad(ERROR_NO_FILL);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
