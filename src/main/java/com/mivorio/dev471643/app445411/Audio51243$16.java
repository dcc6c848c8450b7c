/*
 * Passes a track resolution result for one AudioItem to the activity's AudioPlayer, and on error
 * keeps the failing URL in the activity's lastErrorUrl, but only for the two error codes tested.
 */
package com.mivorio.dev471643.app445411;

final class Audio51243$16 implements TrackResolver.ResultListener {
    private final Audio51243 activity;
    private final AudioItem item;

    Audio51243$16(Audio51243 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        activity.AudioPlayer(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // the URL is only remembered for error codes -3 and -1
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        activity.lastErrorUrl = url;
    }
}
