/*
 * Completes a track info lookup: it closes dialog 3, fills the activity's track info fields from
 * the item and the result, then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev471643.app445411;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final AudioItem item;
    final Audio51057 activity;

    TrackInfoReadyListener(Audio51057 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves the artist, album and year blank, so the dialog shows only the
        // item's title and description, as the fallback task does.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
