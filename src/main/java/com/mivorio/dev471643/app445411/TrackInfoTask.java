package com.mivorio.dev471643.app445411;

/**
 * A running track-info task (stream status or tag reader), as the screens keep it while the
 * "getting track info" dialog shows: they only ever cancel it. A cancelled task delivers nothing.
 */
public interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
