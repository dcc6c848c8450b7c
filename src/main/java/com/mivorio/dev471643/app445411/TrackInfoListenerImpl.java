package com.mivorio.dev471643.app445411;

/**
 * Display the track info
 */
final class TrackInfoListenerImpl implements TrackInfoListener
{
	private final AudioItem item;
	private final Audio51151 audio;

	/**
	 * @param pActivity User interface
	 * @param pItem Audio Item
	 */
	TrackInfoListenerImpl(Audio51151 pActivity, AudioItem pItem)
	{
		audio = pActivity;
		item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pInfo)
	{
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.resetTrackInfoDialog();
		audio.trackTitle = item.title;
		// Without info, album, artist and genre are blanked so a previous track's values are not
		// shown.
		if (pInfo != null)
		{
			audio.trackAlbum = pInfo.album; // album
			audio.trackArtist = pInfo.artist; // artist
			audio.trackGenre = pInfo.genre; // genre
		}
		else
		{
			audio.trackAlbum = ""; // album
			audio.trackArtist = ""; // artist
			audio.trackGenre = ""; // genre
		}
			// The image URL is cleared even when info arrives.
			audio.trackImageUrl = ""; // image url
			audio.trackDuration = item.duration; // duration
		audio.refreshTrackInfo();
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
	}
}
