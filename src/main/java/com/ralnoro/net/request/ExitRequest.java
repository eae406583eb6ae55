package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherIOBase;

/**
 * Ends the program with a status, once the requests queued before it have run.
 */
public class ExitRequest implements Runnable {
	private final int status;

	public ExitRequest(AdLauncherIOBase eventManager, int status) {
		this.status = status;
	}

	public void run() {
		System.exit(status);
	}
}
