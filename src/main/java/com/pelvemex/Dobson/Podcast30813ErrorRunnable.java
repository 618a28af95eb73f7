/*
 * Runs against the owner: removes dialog 3, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.pelvemex.Dobson;

import android.widget.Toast;

final class Podcast30813ErrorRunnable implements Runnable {
	Podcast30813ErrorRunnable(Podcast30813 podcast) { this.owner = podcast; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	final Podcast30813 owner;
}
