/*
 * Handles a track-info result by closing dialog 3, clearing the pending task and item, copying the
 * title, description and any artist, album and year into the Audio51274 fields, resetting the
 * scroll position, and then showing dialog 2.
 */
package com.mivorio.dev471643.app445411;

final class Audio51274$17
		implements TrackInfoListener
{
	final Audio51274 audio;
	final AudioItem item;

	Audio51274$17(Audio51274 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = this.item.title;

		if (paramTrackInfo != null)
		{
			audio.trackInfoArtist = paramTrackInfo.artist;
			audio.trackInfoAlbum = paramTrackInfo.album;
			audio.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			// The chained assignment sets both artist and album to the empty string when there is
			// no result.
			audio.trackInfoArtist =
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
