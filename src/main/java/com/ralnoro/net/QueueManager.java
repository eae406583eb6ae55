package com.ralnoro.net;

import java.util.LinkedList;

/**
 * Runs queued requests one at a time, first in first out, on a worker thread. The worker is
 * started when a request arrives and none is running, and it ends when the queue is empty.
 */
public class QueueManager {
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private Thread worker = null;

	public synchronized void addToQueue(Runnable request) {
		queue.add(request);
		if (worker == null) {
			worker = new Thread(new Runnable() {

				public void run() {
					Runnable next;
					while ((next = nextRequest()) != null) {
						// A Cancel of the previous request must not reach this one.
						Thread.interrupted();
						try {
							next.run();
						} catch (RuntimeException ex) {
							ex.printStackTrace();
						}
					}
				}
			}, "QueueManager");
			worker.start();
		}
	}

	private synchronized Runnable nextRequest() {
		Runnable next = queue.poll();
		if (next == null) {
			worker = null;
		}
		return next;
	}
}
