package com.evvirel.core;

import java.util.ArrayList;

/**
 * Runs the HttpConnection jobs pushed to it, each on a background thread, at most maxConnections
 * at once; a job that is pushed while all are busy waits until one calls didComplete.
 */
public class ConnectionManager {

	private final int maxConnections;
	private final ArrayList<HttpConnection> waiting = new ArrayList<HttpConnection>();
	private int running = 0;

	public ConnectionManager(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void push(HttpConnection connection) {
		synchronized (waiting) {
			waiting.add(connection);
		}
		startWaiting();
	}

	public void didComplete(HttpConnection connection) {
		synchronized (waiting) {
			// Every started job must call didComplete exactly once, or its slot stays taken and
			// the queue can stall.
			running--;
		}
		startWaiting();
	}

	private void startWaiting() {
		synchronized (waiting) {
			while (running < maxConnections && !waiting.isEmpty()) {
				running++;
				// Counted and started under the lock, so running never exceeds maxConnections.
				// Jobs start in the order they were pushed.
				new Thread(waiting.remove(0)).start();
			}
		}
	}
}
