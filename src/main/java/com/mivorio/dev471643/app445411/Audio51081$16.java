/*
 * Passes the outcome of a track lookup for one AudioItem back to Audio51081: a result goes to
 * handleTrackResult together with the item.
 */
package com.mivorio.dev471643.app445411;

final class Audio51081$16 implements TrackLookup.ResultListener {
    final Audio51081 audio;
    final AudioItem item;
    
    Audio51081$16(Audio51081 activity, AudioItem audioItem) {
        audio=activity;
        item=audioItem;
    }

	@Override
	public final void onError(final String badHtml, final int code) {
        // Only error codes -1 and -3 store the bad HTML in lastBadHtml; other codes leave it
        // unchanged.
        switch (code) {
        case -1:
        case -3:
            audio.lastBadHtml = badHtml;
            break;
        }
	}

	@Override
	public final void onResult(final TrackResult trackResult) {
        audio.handleTrackResult(item, trackResult);
	}
}
