/*
 * Fills the podcast screen's track-info fields from an audio item alone: title and description
 * from the item, with artist, album, year and shoutcast cleared. It resets the scroll position,
 * then saves and locks the orientation. It removes dialog 3 and shows dialog 2.
 */
package com.pelvemex.Dobson;

final class PodcastInfoRefreshTask implements Runnable {
	
	final AudioItem item;
	final Podcast30812 podcast;
	
	PodcastInfoRefreshTask(Podcast30812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.saveOrientation();
		this.podcast.setOrientationNoSensor();
		
		this.podcast.trackInfoTitle = this.item.title;

		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		
		this.podcast.trackInfoShoutcast = "";
		
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
			
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
