/*
 * Fills the missing id, sends the ad id to the server's preflight action, and reports the outcome
 * through the preflight callbacks.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherIOBase;

/**
 * Sends an ad to preflight.
 */
public class PreflightRequest extends AdRequest {

	public PreflightRequest(String id, IdType idType, AdLauncherIOBase eventManager) {
		super(id, idType, eventManager);
	}

	@Override
	protected void execute() throws Exception {
		getAdIds();
		getSessionInfo().send("preflight", "adId", getAdId());
		getEventManager().onPreflightSuccess();
	}

	@Override
	protected void onError(String message) {
		getEventManager().onPreflightError(message);
	}
}
