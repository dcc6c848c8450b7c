/*
 * When track info arrives for one AudioItem, closes dialog 3, fills the owner's track fields from
 * the item and the info, marks the owner as editing track info, and shows dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio51271$17
    implements TrackInfoListener
{

    final Audio51271 owner;
    final AudioItem item;

    Audio51271$17(Audio51271 audio51271, AudioItem audioitem)
    {
        owner = audio51271;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio51271.access$5300(owner);
        owner.trackTitle = item.title;
        // With no TrackInfo, artist, album and genre are set to empty strings rather than keeping
        // values from an earlier track.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackNotes = "";
        owner.trackUrl = item.url;
        Audio51271.access$5100(owner);
        owner.editingTrackInfo = true;
        Audio51271.access$5500(owner);
        owner.showDialog(2);
    }
}
