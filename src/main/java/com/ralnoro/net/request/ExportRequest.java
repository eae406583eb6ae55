/*
 * Fills the missing id, asks the server to export the ad with the given delivery method, and
 * reports the outcome through the event manager's export callbacks instead of the plain error log.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherIOBase;

/**
 * Exports an ad by a delivery method.
 */
public class ExportRequest extends AdRequest {
	private final String deliveryMethod;

	public ExportRequest(String id, IdType idType, String deliveryMethod, AdLauncherIOBase eventManager) {
		super(id, idType, eventManager);
		this.deliveryMethod = deliveryMethod;
	}

	@Override
	protected void execute() throws Exception {
		getAdIds();
		getSessionInfo().send("export", "adId", getAdId(), "deliveryMethod", deliveryMethod);
		getEventManager().onExportSuccess();
	}

	@Override
	protected void onError(String message) {
		getEventManager().onExportError(message);
	}
}
