package com.ralnoro.net;

/**
 * An ad on the server, known by its ad id and its order id.
 */
public class Ad {
	private final String adId;
	private final String orderId;

	public Ad(String adId, String orderId) {
		this.adId = adId;
		this.orderId = orderId;
	}

	public String getAdId() {
		return adId;
	}

	public String getOrderId() {
		return orderId;
	}
}
