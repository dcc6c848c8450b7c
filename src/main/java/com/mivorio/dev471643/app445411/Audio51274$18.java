/*
 * Runnable that closes dialog 3, clears the pending track-info task and item, and shows dialog 2
 * with only the item's title and description, leaving artist, album, year and shoutcast blank and
 * the scroll reset.
 */
package com.mivorio.dev471643.app445411;

final class Audio51274$18
		implements Runnable
{
	final Audio51274 audio;
	final AudioItem item;

	Audio51274$18(Audio51274 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
