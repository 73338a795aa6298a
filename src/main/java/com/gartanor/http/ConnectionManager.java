/*
 * Keeps one process-wide FIFO queue of connection Runnables and starts each on its own new Thread,
 * with at most five running at once. A started Runnable counts as active until didComplete is
 * called with it, which frees its slot and starts the next queued one.
 */
package com.gartanor.http;

import java.util.ArrayList;

/**
 * Runs the queued connections on background threads, a few at a time.
 */
class ConnectionManager {
	private static final int MAX_CONNECTIONS = 5;
	private static ConnectionManager instance;

	private final ArrayList<Runnable> active = new ArrayList<Runnable>();
	private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	/**
	 * The Runnable itself must call didComplete when it ends; no other code removes it from
	 * active, so its slot would otherwise stay taken.
	 */
	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		startNext();
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	private void startNext() {
		// Each push or didComplete changes the counts by at most one, so starting at most one
		// Runnable here keeps active at or below MAX_CONNECTIONS. For example, a sixth push waits
		// in the queue until some didComplete.
		if (!queue.isEmpty() && active.size() < MAX_CONNECTIONS) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
