/*
 * Runnable that shows dialog 2 for a track when no looked-up info is used. It first closes dialog
 * 3 and clears the owner's pending-request fields.
 */
package com.mivorio.dev471643.app445411;

final class Audio51172$18 implements Runnable {
    final Audio51172 owner;
    final AudioItem track;

    Audio51172$18(Audio51172 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    /**
     * Shows only the track's own title and description, with every other field empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = this.track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.track.description;
        // The scroll position is reset and the flag is raised before showDialog(2), matching the
        // order used by the listener callback.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
