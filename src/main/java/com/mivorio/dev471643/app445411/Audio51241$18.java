package com.mivorio.dev471643.app445411;

// Shows the now playing dialog for an audio item without track info.

final class Audio51241$18 implements Runnable {
    final Audio51241 owner;
    final AudioItem item;

		Audio51241$18(final Audio51241 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
		}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.NowPlayingActCreate(); // Init back display...
		owner.resetPlayPauseButton();
		owner.trackTitle = item.title;
		// With no track info available, the artist, album and genre are cleared so values from the
		// previous track are not shown.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.albumArtUrl = "";
		owner.trackUrl = item.url;
		owner.resetSeekBar();
		owner.isPlaying = true;
		owner.showDialog(2);
	}
}
