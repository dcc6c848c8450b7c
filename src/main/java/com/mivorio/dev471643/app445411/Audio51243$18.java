/*
 * Does what the track-info listener does when no info is available: dismisses dialog 3, sets title
 * and subtitle from the item with every other track field empty, updates the fullscreen player and
 * shows dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio51243$18 implements Runnable {
    private final Audio51243 activity;
    private final AudioItem item;

    Audio51243$18(Audio51243 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.AudioAlbumCover();
        activity.NetworkOnParsing();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackCoverUrl = "";
        activity.trackNotes = "";
        activity.trackSubtitle = item.subtitle;
        activity.updatePlayerFullscreen();
        activity.fullscreenPlayerShown = true;
        activity.showDialog(2);
    }
}
