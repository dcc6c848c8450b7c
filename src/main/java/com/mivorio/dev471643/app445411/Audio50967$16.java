/*
 * Passes TrackInfoLoader results back to the captured Audio50967: success shows info for the
 * captured item, and failure status -3 or -1 keeps the result text in lastBadHtml.
 */
package com.mivorio.dev471643.app445411;

final class Audio50967$16 implements TrackInfoLoader.Listener {
   final Audio50967 outer;
   final AudioItem item;

   Audio50967$16(Audio50967 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
      this.outer.showTrackInfo(this.item, trackInfo);
   }

   public final void onFailure(String result, int status) {
      switch(status) {
      case -3:
      case -1:
         this.outer.lastBadHtml = result;
      default:
      }
   }
}
