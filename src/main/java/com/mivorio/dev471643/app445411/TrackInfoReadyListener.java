package com.mivorio.dev471643.app445411;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final AudioItem item;
    final Audio51057 iface;

    TrackInfoReadyListener(Audio51057 iface, AudioItem audioitem)
    {
        this.iface = iface;
        this.item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        iface.removeDialog(3);
        iface.trackInfoTask = null; iface.trackInfoItem = null;
        iface.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank. The title and description always
        // come from the item.
        if (trackInfo != null)
        {
            iface.trackInfoArtist = trackInfo.artist;
            iface.trackInfoAlbum = trackInfo.album;
            iface.trackInfoYear = trackInfo.year;
        } else
        {
            iface.trackInfoArtist = "";
            iface.trackInfoAlbum = "";
            iface.trackInfoYear = "";
        }
        iface.trackInfoShoutcast = "";
        iface.trackInfoDescription = item.description;
        iface.trackInfoScrollY = 0;
        // This is set before the dialog is shown.
        iface.showingTrackInfo = true;
        iface.showDialog(2);
    }
}
