package com.mivorio.dev471643.app445411;

/**
 * Receives the result of a track info lookup for an audio item.
 */
    final class Audio51085$16 implements TrackInfoLoader.Listener {
    final Audio51085 audio;
    final AudioItem item;

    Audio51085$16(Audio51085 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    public final void onItemError(String badHtml, int errorCode) {
        // Only codes -3 and -1 keep the page contents; all other codes are ignored.
        switch(errorCode) {
            case -3:
            case -1:
                // Keep the page contents that could not be used.
                audio.lastBadHtml = badHtml;
                break;
        }
    }
}
