/*
 * Applies a track-info lookup result for one AudioItem to its owner. It removes dialog 3, resets
 * the owner's track-info state, sets title and description from the item and artist, album and
 * year from the result, then calls updateTrackInfo, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio51028$17 implements TrackInfoListener {
  final Audio51028 owner;
  final AudioItem item;
  Audio51028$17(Audio51028 owner, AudioItem item) {
  	this.owner = owner;
  	this.item = item;
  }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the previous Dialog before response is handled
    	owner.removeDialog(3);
      
    	owner.clearTrackInfo();
    	owner.resetTrackInfoDialog();
    	
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
    	else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
