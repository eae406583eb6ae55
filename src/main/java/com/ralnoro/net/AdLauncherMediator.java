package com.ralnoro.net;

import com.ralnoro.ui.AdLauncherIOBase;

/**
 * Makes one login: asks the user for credentials, logs in and hands over to onLogin. A refused
 * or cancelled login ends in onLogOut.
 */
public class AdLauncherMediator implements Runnable {
	private final AdLauncherIOBase io;

	public AdLauncherMediator(AdLauncherIOBase io) {
		this.io = io;
		io.setMediator(this);
	}

	public void run() {
		AdLauncherIOBase.UserCredentials credentials = new AdLauncherIOBase.UserCredentials();
		if (io.getUserLoginCredentials(credentials)) {
			try {
				io.getSessionManager().login(credentials);
				io.onLogin();
				return;
			} catch (Exception ex) {
				io.errorLog(ex.getMessage());
			}
		}
		io.onLogOut();
	}
}
