package com.mivorio.dev471643.app445411;

/**
* Shows the track info dialog with only the details of the audio item itself
*/
final class ShowTrackInfoRunnable implements Runnable
{
	private final AudioItem item;
	private final Audio51151 audio;

	/**
	 * @param pActivity User interface
	 * @param pItem Audio Item
	 */
	ShowTrackInfoRunnable(Audio51151 pActivity, AudioItem pItem)
	{
		audio = pActivity;
		item = pItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.resetTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackAlbum = ""; // album
		audio.trackArtist = ""; // artist
		audio.trackGenre = ""; // genre
		audio.trackImageUrl = ""; // no image available
		audio.trackDuration = item.duration; // duration
		audio.refreshTrackInfo();
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
	}
}
