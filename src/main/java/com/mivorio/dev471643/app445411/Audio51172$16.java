/*
 * Forwards track info, once loaded, together with the captured track to the owner's showTrackInfo.
 * On some error codes it keeps the supplied HTML on the owner.
 */
package com.mivorio.dev471643.app445411;

final class Audio51172$16 implements TrackInfoLoader.Listener {
    final Audio51172 owner;
    final AudioItem track;

    Audio51172$16(Audio51172 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 track1) {
        owner.showTrackInfo(track, track1);
    }

    public final void onError(String lastBadHtml, int i) {
        // Only codes -3 and -1 store the HTML; any other code is ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
