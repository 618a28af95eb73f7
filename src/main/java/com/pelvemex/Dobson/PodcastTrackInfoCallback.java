package com.pelvemex.Dobson;

final class PodcastTrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Podcast30812 podcast;
	
	PodcastTrackInfoCallback(Podcast30812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.podcast.removeDialog(3);
		// The orientation is saved before it is locked without the sensor, so it can be restored
		// afterwards.
		this.podcast.saveOrientation();
		// The query is over, so nothing is left to cancel or to restart after recreation.
		this.podcast.pendingTrackTask = null;
		this.podcast.pendingAudioItem = null;
		
		this.podcast.trackInfoTitle = this.item.title;
		
		// Without track info the fields are blanked, so the dialog never shows values left over
		// from a previous item.
		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;	
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		}
		else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		
		this.podcast.trackInfoShoutcast = "";
		
		this.podcast.trackInfoDescription = this.item.description;
		// A new description starts scrolled to the top.
		this.podcast.trackInfoScrollY = 0;

		this.podcast.showingTrackInfo = true;
		this.podcast.setOrientationNoSensor();
		this.podcast.showDialog(2);
	}
}
