package com.mivorio.dev471643.app445411;

final class Audio51271$17
    implements TrackInfoListener
{

    final Audio51271 this$0;
    final AudioItem val$a;

    Audio51271$17(Audio51271 audio51271, AudioItem audioitem)
    {
        this$0 = audio51271;
        val$a = audioitem;
    }

    /**
     * Null track info leaves artist, album and genre empty. Notes are always cleared, and
     * editingTrackInfo is set before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio51271.access$5300(this$0);
        this$0.trackTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackNotes = "";
        this$0.trackUrl = val$a.url;
        Audio51271.access$5100(this$0);
        this$0.editingTrackInfo = true;
        Audio51271.access$5500(this$0);
        this$0.showDialog(2);
    }
}
