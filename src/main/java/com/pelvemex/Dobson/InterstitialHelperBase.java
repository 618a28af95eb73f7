/*
 * Base for interstitial ad helpers: subclasses load and display the ad and report its state. This
 * class decides when the caller's pending action runs relative to the ad, and tells
 * ActivityStopHelper when the ad is finished. runPendingAction clears the action, so it runs at
 * most once per show call. Static fields and one static receiver keep audio state shared by all
 * helpers; the receiver stores the current item when playback reports Paused while awaitingItem is
 * set.
 */
package com.pelvemex.Dobson;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
	
	static Context appContext;
	static boolean wasPlaying;
	static boolean awaitingItem;
	static AudioItem currentItem;
	
	private Runnable pendingAction;
	
	boolean enabled = true;
	
	protected abstract boolean isAdLoaded();
	protected abstract void requestAd();
	protected abstract boolean tryShow(Activity activity);
	protected abstract boolean isReadyToShow(Activity activity);
	protected abstract int getAdState();
	
	protected void onAdClosed() {
	}

	public final boolean show(Activity activity, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		
		// In BEFORE_SHOW state the action runs before the ad is even attempted.
		if (this.getAdState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			ActivityStopHelper.onAdFinished();
		}
		
		boolean adWasShown = tryShow(activity);
		
		// The action also runs when no ad appeared or the state is AFTER_SHOW; otherwise it waits
		// for onAdFailed or onAdDismissed.
		if (!adWasShown || this.getAdState() == AdState.AFTER_SHOW) {
			runPendingAction();
			ActivityStopHelper.onAdFinished();
		}
		
		return adWasShown;
	}
	
	protected final void onAdFailed() {
		// A failure runs the action only in AFTER_FAILURE or AFTER_DISMISS state;
		// ActivityStopHelper is told in every case.
		if (this.getAdState() == AdState.AFTER_FAILURE || this.getAdState() == AdState.AFTER_DISMISS)
			runPendingAction();

		ActivityStopHelper.onAdFinished();
	}
	
	protected final void onAdDismissed() {
		if (this.getAdState() == AdState.AFTER_DISMISS)
			runPendingAction();

		ActivityStopHelper.onAdFinished();
	}
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}		
	}
	
	private static AudioServiceReceiver audioReceiver = null;
	static void registerReceiver(Context context) {
		// The static field keeps a second call from registering another receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvemex.Dobson.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			// From API 33 a runtime receiver must state whether it is exported; this one is not
			// exported to other apps.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			
			audioReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		// remembers the current item once playback pauses, if one is awaited
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !"com.pelvemex.Dobson.broadcast.STATE_CHANGED".equals(intent.getAction()))
				return;

			// valueOf needs the STATE extra to hold the exact name of a PlaybackState constant.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.pelvemex.Dobson.extra.STATE"));

			switch (state) {
				case Paused:
					if (awaitingItem) {
						currentItem = intent.getParcelableExtra("com.pelvemex.Dobson.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
				default:
					break;
			}
		}
	}
}
