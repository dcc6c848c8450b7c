/*
 * Callback that, once the track info lookup returns, removes dialog 3, clears the pending task and
 * item, and copies the item's title and description plus the result's artist, album and year into
 * the activity. All three are empty strings when the result is null. It then resets the scroll
 * position and shows dialog 2.
 */
package com.mivorio.dev471643.app445411;

/**
 * Shows the track info dialog once the track info lookup has finished.
 */
    final class Audio51085$17 implements TrackInfoListener {
    final Audio51085 audio;
    final AudioItem item;

    Audio51085$17(Audio51085 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";  // No extra Shoutcast meta info available.
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
