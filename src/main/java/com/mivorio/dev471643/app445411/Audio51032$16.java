/*
 * Relays a track-info load for one AudioItem back to its owner. A loaded TrackInfo2 goes to
 * showTrackInfo with the item, and an error of type -3 or -1 is kept in lastBadHtml; other types
 * change nothing.
 */
package com.mivorio.dev471643.app445411;

final class Audio51032$16 implements TrackInfoLoader.Listener {
    final Audio51032 owner;
final AudioItem item;

Audio51032$16(Audio51032 owner, AudioItem item) {
    this.owner = owner;
	this.item = item;
}

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onError(String firstBadHtml, int type) {
        if ((type == -3)
                || (type == -1)) {
            // Keep the response that caused the error
            owner.lastBadHtml = firstBadHtml;
        }
    }
}
