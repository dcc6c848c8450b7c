package com.mivorio.dev471643.app445411;

// Listener receiving the track info of an audio item and showing
// the now playing dialog.

final class Audio51241$17 implements TrackInfoListener {
    final Audio51241 owner;
    final AudioItem item;

    Audio51241$17(final Audio51241 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The dialog is dropped before the now playing display is rebuilt.
		owner.removeDialog(3);
		owner.NowPlayingActCreate(); // Init back display...
		owner.trackTitle = item.title;

		// Without track info, the artist, album and genre are cleared so values from the previous
		// track are not shown.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		// Album art is always cleared, even when track info is present.
		owner.albumArtUrl = "";
		owner.trackUrl = item.url;
		owner.resetSeekBar();
		owner.isPlaying = true;
		owner.resetPlayPauseButton();
		owner.showDialog(2);
	}
}
