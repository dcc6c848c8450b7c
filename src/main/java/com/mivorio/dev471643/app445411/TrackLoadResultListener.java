/*
 * Passes a loaded TrackInfo2 with the item it was created for to the activity's showTrackInfo, and
 * keeps the HTML for certain status codes.
 */
package com.mivorio.dev471643.app445411;

final class TrackLoadResultListener implements TrackInfoLoader.Listener 
{
    private final Audio51143 activity;
    private final AudioItem item;

    TrackLoadResultListener(Audio51143 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    public void onStatus(String html, int status)
    {
        switch(status)
        {
        // Only these two codes store the HTML in lastBadHtml; any other status leaves the earlier
        // value unchanged.
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    };
    
    @Override
    public void onTrackInfoLoaded(TrackInfo2 result)
    {
        activity.showTrackInfo(item, result);
    }
}
