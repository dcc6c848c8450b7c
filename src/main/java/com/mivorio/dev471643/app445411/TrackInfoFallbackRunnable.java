/*
 * Opens the track info dialog using only the AudioItem's own title and description, with artist,
 * album, year and shoutcast blanked. Beforehand it dismisses the progress dialog and stops
 * blinking.
 */
package com.mivorio.dev471643.app445411;

final class TrackInfoFallbackRunnable implements Runnable
{
    private final Audio51143 activity;
    private final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio51143 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public void run()
	{
        activity.removeDialog(3); // progress dialog
        activity.stopBlinking();
        // This clears first, unlike TrackInfoReadyCallback, which clears after
        // resetting the scroll position.
        activity.trackLoadTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position resets to 0 and showingTrackInfo is set before showDialog, so the
        // dialog opens at the top and the activity's state marks it as shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2); // track info dialog
	}
}
