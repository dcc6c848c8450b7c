/*
 * Callback for a track info lookup: it closes dialog 3, clears the activity's pending lookup
 * fields, and copies the item's title and description plus any artist, album and year into the
 * activity's fields before opening dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio50967$17 implements TrackInfoListener {
   final Audio50967 outer;
   final AudioItem item;

   Audio50967$17(Audio50967 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.gettingTrackInfoItem = null;
      this.outer.trackTitle = this.item.title;
      // A null result still opens dialog 2, with artist, album and year blanked so values left
      // from an earlier track are not shown.
      if (trackInfo != null) {
         this.outer.trackArtist = trackInfo.artist;
         this.outer.trackAlbum = trackInfo.album;
         this.outer.trackYear = trackInfo.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
