package com.ralnoro.util;

import com.ralnoro.net.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the URL of one call to the ad server: <web server URL>/webai?action=NAME&name=value...
 */
public class URLBuilder {
	private final SessionManager sessionManager;
	private final StringBuilder params = new StringBuilder();

	public URLBuilder(SessionManager sessionManager, String action) throws UnsupportedEncodingException {
		this.sessionManager = sessionManager;
		addParam("action", action);
	}

	public void addParam(String name, String value) throws UnsupportedEncodingException {
		params.append(params.length() == 0 ? "?" : "&").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	/**
	 * The URL of the call; with session, the session id is added.
	 */
	public String getWebAIURL(boolean withSession) throws UnsupportedEncodingException {
		String url = sessionManager.getWebServerURL() + "/webai" + params;
		if (withSession) {
			url += "&sessionId=" + URLEncoder.encode(sessionManager.getSessionId(), "UTF-8");
		}
		return url;
	}
}
