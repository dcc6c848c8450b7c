package com.mivorio.dev471643.app445411;

/**
* Passes the result of getting the TrackResult on to the user interface
*/
final class TrackResultListener implements TrackPageLoader.ResultListener
{
	private final AudioItem item;
	private final Audio51151 audio;

	/**
	 * @param pActivity User interface
	 * @param pItem Audio Item
	 */
	TrackResultListener(Audio51151 pActivity, AudioItem pItem)
	{
		audio = pActivity;
		item = pItem;
	}

	@Override
	public final void onResult(TrackResult pResult)
	{
		audio.handleTrackResult(item, pResult);
	}

	@Override
	public final void onFailure(String pTrackPage, int pHttpStatus)
	{
		// Only statuses -1 and -3 keep the failed page address on the activity; any other failure
		// is ignored.
		switch (pHttpStatus)
		{
			case -1:
			case -3:
				audio.trackPageUrl = pTrackPage;
				break;
		}

	}
}
