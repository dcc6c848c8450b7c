/*
 * Receives a track-info result. It closes dialog 3, clears the owner's pending-request fields, and
 * fills the owner's track-info fields from the captured track and the result. It then shows dialog
 * 2 with the scroll reset to the top.
 */
package com.mivorio.dev471643.app445411;

final class Audio51172$17 implements TrackInfoListener {
    final Audio51172 owner;
    final AudioItem track;

    Audio51172$17(Audio51172 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = this.track.title;
        // A null result fills artist, album and year with empty strings, so dialog 2 receives no
        // nulls for these three fields from here.
        if (info != null) {
            Audio51172 audio51172 = this.owner;
            audio51172.trackInfoArtist = info.artist;
            audio51172.trackInfoAlbum = info.album;
            audio51172.trackInfoYear = info.year;
        } else {
            Audio51172 audio51172 = this.owner;
            audio51172.trackInfoArtist = "";
            audio51172.trackInfoAlbum = "";
            audio51172.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches, since a track-info result supplies
        // nothing for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.track.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so it sees the flag as true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
