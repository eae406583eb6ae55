/*
 * Immutable record of an application, read once from a JSON object: id, description, two
 * extensions and whether it is the default.
 */
package com.ralnoro.net;

import net.sf.json.JSONObject;

public class Application {
	private final String id;
	private final String description;
	private final String appExt;
	private final String prevExt;
	private final boolean defaultApp;
	
	public Application(JSONObject appObj) {
		id          = appObj.getString("id");
		description = appObj.getString("description");
		appExt      = appObj.getString("appExt");
		prevExt     = appObj.getString("prevExt");
		defaultApp  = appObj.getBoolean("defaultApp");
	}
	
	public String getAppDescription() {
		return description;
	}

	public String getAppId() {
		return id;
	}

	public boolean isDefaultApp() {
		return defaultApp;
	}

	public String getAppExt() {
		return appExt;
	}

	public String getPrevExt() {
		return prevExt;
	}

	@Override
	public String toString() {
		// Returning the description makes the object show by its description wherever it is
		// rendered with toString, such as a list.
		return description;
	}
}
