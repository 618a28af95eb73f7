/*
 * Runs a repeating callback on the main looper. start posts loop after 500 ms, loop runs the
 * caller's tick and posts itself again, and stop removes the pending post. Everything runs on the
 * main thread, so the tick may touch views.
 */
package com.pelvemex.Dobson;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about twice a second while started, e.g. to blink the time of a
 * paused track.
 */
final class BlinkHelper
{

	private static final long INTERVAL_MS = 500;

	private final Runnable tick;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// Posting again after each tick keeps the chain going until stop removes it, so ticks
			// come every 500 ms, the first one 500 ms after start.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkHelper(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starts the ticks; a second start only restarts the interval.
	 */
	void start()
	{
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/**
	 * Stops the ticks; the views are left as the last tick set them.
	 */
	void stop()
	{
		handler.removeCallbacks(loop);
	}
}
