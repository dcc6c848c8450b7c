/*
 * Relays a TrackFetcher's callbacks for one AudioItem to its Audio51271 owner: some status
 * messages are kept in owner.lastStatusMessage, and the final TrackResult goes with the item to
 * Audio51271.access$3300.
 */
package com.mivorio.dev471643.app445411;

final class Audio51271$16
    implements TrackFetcher.ResultListener
{

    final Audio51271 owner;
    final AudioItem item;

    Audio51271$16(Audio51271 audio51271, AudioItem audioitem)
    {
        owner = audio51271;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -1 and -3 store the message; -2 and every other code are dropped.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            owner.lastStatusMessage = s;
            return;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio51271.access$3300(owner, item, trackresult);
    }
}
