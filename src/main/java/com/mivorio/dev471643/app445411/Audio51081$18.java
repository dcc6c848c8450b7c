/*
 * Shows the track info dialog without fetched details, after removing dialog 3. Only the item's
 * title and description are filled in, and the artist, album, year and shoutcast fields are set to
 * empty strings.
 */
package com.mivorio.dev471643.app445411;

final class Audio51081$18 implements Runnable {
    final Audio51081 audio;
    final AudioItem item;
    
    Audio51081$18(Audio51081 activity, AudioItem audioItem) {
        audio=activity;
        item=audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setContentView();
        audio.updatePlaystateOverlay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist=("");
        audio.trackInfoAlbum=("");
        audio.trackInfoYear=("");
        audio.trackInfoShoutcast=("");
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoListView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
