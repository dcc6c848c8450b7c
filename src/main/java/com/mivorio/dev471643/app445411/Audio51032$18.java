/*
 * Opens the owner's track-info dialog 2 for one AudioItem using only the item. After removing
 * dialog 3, it clears trackInfoTask and pendingTrackItem, sets title and description from the
 * item, blanks the other fields and resets trackInfoScrollY to 0.
 */
package com.mivorio.dev471643.app445411;

final class Audio51032$18 implements Runnable {
  final Audio51032 owner;
  final AudioItem item;
  Audio51032$18(Audio51032 owner, AudioItem item) {
  	this.owner = owner;
  	this.item = item;
  }
  
    @Override
    public final void run() {
        // Remove the previous Dialog
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
