package com.mivorio.dev471643.app445411;

/**
 * Fallback when no track info is available: the dialog shows only the item's title and
 * description.
 */
final class Audio51063ResetRunnable implements Runnable {
	final Audio51063	owner;
	final AudioItem	item;

	Audio51063ResetRunnable(Audio51063 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		return;
	}

	// Remove the pending dialog and show the track info dialog with only
	// the item's own title and description
	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		// The other fields are blanked so values from a previous track do not remain.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);

		return;
	}

}
