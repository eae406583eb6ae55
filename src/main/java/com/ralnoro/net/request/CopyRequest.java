package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherIOBase;

import net.sf.json.JSONObject;

/**
 * Makes a copy of an ad on the server under new ids.
 */
public class CopyRequest extends AdRequest {

	public CopyRequest(String orderId, AdLauncherIOBase eventManager) {
		super(orderId, eventManager);
	}

	@Override
	protected void execute() throws Exception {
		JSONObject jsonObj = getSessionInfo().send("copy_ad", "orderId", getOrderId());
		getEventManager().infoLog("Order id " + getOrderId() + " copied to order id " + jsonObj.getString("orderId")
				+ " (ad id: " + jsonObj.getString("adId") + ")");
	}
}
