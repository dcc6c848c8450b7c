/*
 * Shows the track info dialog once details for one AudioItem arrive. It removes dialog 3, resets
 * the content view, fills the trackInfo fields from the item and the TrackInfo, refreshes the list
 * and the play-state overlay, then shows dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio51081$17 implements TrackInfoListener {
    final Audio51081 audio;
    final AudioItem item;
    
    Audio51081$17(Audio51081 activity, AudioItem audioItem) {
        audio=activity;
        item=audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.setContentView();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist=("");
            audio.trackInfoAlbum=("");
            audio.trackInfoYear=("");
        }
        // The shoutcast field is cleared in both cases; the description always comes from the
        // item.
        audio.trackInfoShoutcast=("");
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoListView();
        audio.showingTrackInfo = true;
        audio.updatePlaystateOverlay();
        audio.showDialog(2);
    }
}
