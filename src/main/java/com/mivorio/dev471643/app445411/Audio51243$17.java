/*
 * When track info arrives for an item, this listener dismisses dialog 3, calls AudioAlbumCover and
 * fills the activity's track fields from the item and the info. It then refreshes the fullscreen
 * player, marks it shown, calls NetworkOnParsing and shows dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio51243$17 implements TrackInfoListener {
    private final Audio51243 activity;
    private final AudioItem item;

    Audio51243$17(Audio51243 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.AudioAlbumCover();
        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackCoverUrl = info.coverUrl;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackCoverUrl = "";
        }
        activity.trackNotes = "";
        activity.trackSubtitle = item.subtitle;
        activity.updatePlayerFullscreen();
        activity.fullscreenPlayerShown = true;
        activity.NetworkOnParsing();
        activity.showDialog(2);
    }
}
