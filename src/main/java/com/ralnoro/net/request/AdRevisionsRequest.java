/*
 * Asks the server for an ad's revisions by ad id and shows them in one message dialog, one
 * revision per line under a heading line. Errors take the base class's onError, which logs them.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherIOBase;

import net.sf.json.JSONArray;

/**
 * Shows the markup revisions of an ad.
 */
public class AdRevisionsRequest extends AdRequest {
	/**
	 * Only labels the dialog: this request is built by ad id, so the base class's order id stays
	 * empty.
	 */
	private final String revisionsOrderId;

	public AdRevisionsRequest(String adId, String orderId, AdLauncherIOBase eventManager) {
		super(adId, IdType.ADID, eventManager);
		this.revisionsOrderId = orderId;
	}

	@Override
	protected void execute() throws Exception {
		JSONArray revisions = getSessionInfo().send("get_ad_revisions", "adId", getAdId()).getJSONArray("revisions");
		String message = "Revisions of order id " + revisionsOrderId + ":";
		for (int i = 0; i < revisions.size(); i++) {
			message += "\n" + revisions.getString(i);
		}
		getEventManager().showMessageDialog(message);
	}
}
