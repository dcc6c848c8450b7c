/*
 * Runnable that opens dialog 2 for the captured item using only its title and description. Before
 * that it closes dialog 3, resets blinking, blanks the other track fields and returns the scroll
 * position to the top.
 */
package com.mivorio.dev471643.app445411;

final class Audio50967$18 implements Runnable {
   final Audio50967 outer;
   final AudioItem item;

   Audio50967$18(Audio50967 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetBlinking();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
