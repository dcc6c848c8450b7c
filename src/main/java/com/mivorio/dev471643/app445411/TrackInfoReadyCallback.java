/*
 * Receives fetched TrackInfo and fills the activity's track info fields from it, then opens dialog
 * 2. Title and description always come from the AudioItem, and the shoutcast field is always
 * blanked. Before that it dismisses the progress dialog and stops blinking.
 */
package com.mivorio.dev471643.app445411;

final class TrackInfoReadyCallback implements TrackInfoListener 
{
    private final Audio51143 activity;
    private final AudioItem item;

    TrackInfoReadyCallback(Audio51143 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo track_info)
    {
    	activity.removeDialog(3); // progress dialog
        activity.stopBlinking();
    	activity.trackInfoTitle = item.title;
    	// A null result is handled like the fallback path, with empty artist, album and year
    	// instead of stopping.
    	if (track_info != null)
    	{
            activity.trackInfoArtist = track_info.artist;
            activity.trackInfoAlbum = track_info.album;
            activity.trackInfoYear = track_info.year;
    	}
    	else
    	{
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
           	activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
    	// This clears after resetting the scroll position, while TrackInfoFallbackRunnable clears before
    	// filling the fields.
    	activity.trackLoadTask = null; activity.pendingTrackItem = null;
    	activity.showDialog(2); // track info dialog
    }
}
