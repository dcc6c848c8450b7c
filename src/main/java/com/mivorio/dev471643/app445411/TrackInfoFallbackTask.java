package com.mivorio.dev471643.app445411;

final class TrackInfoFallbackTask implements Runnable
{
    final AudioItem item;
    final Audio51057 iface;

    TrackInfoFallbackTask(Audio51057 iface, AudioItem audioitem)
    {
        this.iface = iface;
        this.item = audioitem;
    }

    /**
     * Shows the same dialog as the ready listener does for a null trackInfo: only the item's title
     * and description.
     */
    @Override
    public final void run()
    {
        iface.removeDialog(3);
        iface.trackInfoTask = null; iface.trackInfoItem = null;
        iface.trackInfoTitle = item.title;
        iface.trackInfoArtist = "";
        iface.trackInfoAlbum = "";
        iface.trackInfoYear = "";
        iface.trackInfoShoutcast = "";
        iface.trackInfoDescription = item.description;
        iface.trackInfoScrollY = 0;
        iface.showingTrackInfo = true;
        iface.showDialog(2);
    }
}
