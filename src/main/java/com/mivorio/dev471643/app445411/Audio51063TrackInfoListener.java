package com.mivorio.dev471643.app445411;

final class Audio51063TrackInfoListener implements TrackInfoListener {
	final Audio51063	owner;
	final AudioItem	item;

	Audio51063TrackInfoListener(Audio51063 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		return;
	}

	// Remove the pending dialog, fill in the track info fields and then
	// show the track info dialog
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		// Source the info we want to display
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are all set before showDialog so the dialog shows this item's
		// values and none from an earlier track.
		owner.trackInfoScrollY = 0;

		// Marked showing before the dialog is prepared and shown.
		owner.showingTrackInfo = true;

		owner.showDialog(2);

		return;
	}

}
