package com.mivorio.dev471643.app445411;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
    final class Audio51085$18 implements Runnable {
    final Audio51085 audio;
    final AudioItem item;

    Audio51085$18(Audio51085 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";  // No extra Shoutcast meta info available.
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
