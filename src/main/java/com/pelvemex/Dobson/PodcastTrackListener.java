package com.pelvemex.Dobson;

final class PodcastTrackListener implements TrackInfoLoader.TrackInfoListener {

	final AudioItem item;
	final Podcast30812 podcast;
	
	PodcastTrackListener(Podcast30812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(Track track) {
		this.podcast.showTrackInfo(this.item, track);
	}

	@Override
	public final void onTrackInfoFailed(Track track, String html) {
		// keep the html of a failed lookup, so the same page is not fetched again
		this.podcast.lastBadHtml = html;
		this.podcast.pendingTrackTask = null;
		this.podcast.pendingAudioItem = null;
		new PodcastTrackInfoErrorTask(this.podcast).run();
	}
}
