package com.mivorio.dev471643.app445411;

final class Audio51271$18
    implements Runnable
{

    final Audio51271 this$0;
    final AudioItem val$a;

    Audio51271$18(Audio51271 audio51271, AudioItem audioitem)
    {
        this$0 = audio51271;
        val$a = audioitem;
    }

    /**
     * Same steps as the track-info callback but with no info, so all metadata is empty. Here
     * access$5500 runs before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio51271.access$5300(this$0);
        Audio51271.access$5500(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackNotes = "";
        this$0.trackUrl = val$a.url;
        Audio51271.access$5100(this$0);
        this$0.editingTrackInfo = true;
        this$0.showDialog(2);
    }
}
