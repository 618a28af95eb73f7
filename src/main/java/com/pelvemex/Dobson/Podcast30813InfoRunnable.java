/*
 * Fills the owner's track info fields from the audio item alone, with artist, album, year and
 * shoutcast empty, then shows dialog 2.
 */
package com.pelvemex.Dobson;

final class Podcast30813InfoRunnable implements Runnable {
	Podcast30813InfoRunnable(Podcast30813 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeDialog(2);
		owner.clearTrackFields();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each shown item starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Podcast30813 owner;
	final AudioItem item;
}
