/*
 * Closes dialog 3 and opens dialog 2, built only from the item's title and description, with the
 * artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev471643.app445411;

final class TrackInfoFallbackTask implements Runnable
{
    final AudioItem item;
    final Audio51057 activity;

    TrackInfoFallbackTask(Audio51057 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Clearing the task and item before showing the dialog matches what TrackInfoReadyListener
        // does.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
