/*
 * Passes a loaded result and its item to activity.showTrackInfo.
 */
package com.mivorio.dev471643.app445411;

final class TrackResultListener implements TrackInfoLoader.Listener
{
    final AudioItem item;
    final Audio51057 activity;

    TrackResultListener(Audio51057 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackResult)
    {
        activity.showTrackInfo(item, trackResult);
    }

    public final void onError(String unparsedHtml, int errorReason)
    {
        // Only error reasons -3 and -1 keep the unparsed HTML in activity.lastBadHtml; any other
        // reason is ignored.
        if (errorReason == -3 || errorReason == -1)
        {
            activity.lastBadHtml = unparsedHtml;
        }
    }
}
