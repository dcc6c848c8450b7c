/*
 * Listener tied to one Audio51274 and one AudioItem: a successful load shows that item's track
 * info, and error codes -3 and -1 store the returned html in lastBadHtml.
 */
package com.mivorio.dev471643.app445411;

final class Audio51274$16
		implements TrackInfoLoader.Listener
{
	final Audio51274 audio;
	final AudioItem item;

	Audio51274$16(Audio51274 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 paramTrackResult)
	{
		this.audio.showTrackInfo(this.item, paramTrackResult);
	}

	public final void onTrackError(final String html, int paramInt)
	{
		// Any other code returns straight away; cases -3 and -1 drop out of the switch to the
		// assignment.
		switch (paramInt)
		{
		default:
			return;
		case -3:
		case -1:
		}
		audio.lastBadHtml = html;
	}
}
