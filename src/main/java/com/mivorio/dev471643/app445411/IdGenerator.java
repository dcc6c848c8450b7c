package com.mivorio.dev471643.app445411;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so two PendingIntents with equal intents are not
 * merged. The count starts from the clock, so codes differ from those of PendingIntents a former run of the
 * process left behind.
 */
public class IdGenerator {

	private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
