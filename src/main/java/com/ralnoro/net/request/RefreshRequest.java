/*
 * Fetches the user's checked-out ads from the server, makes an Ad from each entry's ids, and hands
 * the list to the event manager before signalling success. Errors take the base class's log.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.Ad;
import com.ralnoro.ui.AdLauncherIOBase;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Reads the ads the user has checked out.
 */
public class RefreshRequest extends AdRequest {

	public RefreshRequest(AdLauncherIOBase eventManager) {
		super(eventManager);
	}

	@Override
	protected void execute() throws Exception {
		JSONArray ads = getSessionInfo().send("get_checked_out_ads").getJSONArray("ads");
		ArrayList<Ad> adList = new ArrayList<Ad>();
		for (int i = 0; i < ads.size(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			adList.add(new Ad(ad.getString("adId"), ad.getString("orderId")));
		}
		getEventManager().setAdList(adList);
		getEventManager().onRefreshSuccess();
	}
}
