/*
 * Takes a track info lookup result for one audio item, closes dialogs 3 and 2, fills the owner's
 * track info fields from the item and the result, then shows dialog 2 again.
 */
package com.pelvemex.Dobson;

final class Podcast30813InfoCallback implements TrackInfoCallback {
	Podcast30813InfoCallback(Podcast30813 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.removeDialog(2);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if ( info != null ) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.clearTrackFields();
		owner.showDialog(2);
	}
	final Podcast30813 owner;
	final AudioItem item;
}
