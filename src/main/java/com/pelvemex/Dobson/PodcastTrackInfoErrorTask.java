/*
 * Removes dialog 3 from the podcast screen and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.pelvemex.Dobson;

import android.widget.Toast;

final class PodcastTrackInfoErrorTask implements Runnable {

	final Podcast30812 podcast;
	
	PodcastTrackInfoErrorTask(Podcast30812 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
