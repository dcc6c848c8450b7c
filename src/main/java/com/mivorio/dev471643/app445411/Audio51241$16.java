package com.mivorio.dev471643.app445411;

// Listener receiving the track result for an audio item.

final class Audio51241$16 implements ActionCallbacks.ResultListener {
    final Audio51241 owner;
    final AudioItem item;

    Audio51241$16(final Audio51241 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
		}

    @Override
    public final void onResult(final TrackResult trackResult) {
        // Reports the result for the item captured when this listener was created.
        owner.onTrackReceived(item, trackResult);
    }

	@Override
	public final void onError(String message, int errorType) {
		// Only the message of error types -3 and -1 is kept.
		switch (errorType) {
			case -3:
			case -1:
				// Each matching error overwrites the previous message; all other types leave it
				// unchanged.
				owner.errorMessage = message;
				break;

			default:
				break;
		}
	}
}
