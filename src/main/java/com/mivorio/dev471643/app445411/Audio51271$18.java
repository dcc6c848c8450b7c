/*
 * Closes dialog 3 and opens dialog 2 in editing mode for one AudioItem, with only its title and
 * URL filled in and every other track field cleared.
 */
package com.mivorio.dev471643.app445411;

final class Audio51271$18
    implements Runnable
{

    final Audio51271 owner;
    final AudioItem item;

    Audio51271$18(Audio51271 audio51271, AudioItem audioitem)
    {
        owner = audio51271;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio51271.access$5300(owner);
        // Unlike Audio51271$17, access$5500 runs here before the fields are set, not after
        // editingTrackInfo.
        Audio51271.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackNotes = "";
        owner.trackUrl = item.url;
        Audio51271.access$5100(owner);
        owner.editingTrackInfo = true;
        owner.showDialog(2);
    }
}
