package com.mivorio.dev471643.app445411;

final class Audio51063ResultListener implements TrackInfoLoader.Listener {
	final Audio51063	owner;
	final AudioItem	item;

	Audio51063ResultListener(Audio51063 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		return;
	}

	// Receive information about a song
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackResult) {

		owner.showTrackInfo(item, trackResult);

		return;
	}

	// Receive notification of an error getting song info
	public final void onError(String html, int errorType) {

		// Only error types -3 and -1 keep the HTML on the owner; any other type is dropped.
		switch (errorType) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}

		return;
	}
}
