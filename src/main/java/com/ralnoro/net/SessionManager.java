package com.ralnoro.net;

import com.ralnoro.net.exception.ErrorMessageException;
import com.ralnoro.ui.AdLauncherIOBase;
import com.ralnoro.util.URLBuilder;

import net.sf.json.JSONObject;

/**
 * The session with the ad server: logs in and out and keeps what the login answered.
 */
public class SessionManager {
	private final AdLauncherIOBase io;
	private String sessionId = "";
	private String userName = "";
	private boolean canForceCheckOut = false;

	public SessionManager(AdLauncherIOBase io) {
		this.io = io;
	}

	/**
	 * Logs in with the credentials. A refused login throws ErrorMessageException with the
	 * server's translated message.
	 */
	public void login(AdLauncherIOBase.UserCredentials credentials) throws Exception {
		URLBuilder urlBuilder = new URLBuilder(this, "login");
		urlBuilder.addParam("userName", credentials.getUserName());
		urlBuilder.addParam("password", credentials.getPassword());
		JSONReplyManager replyManager = new JSONReplyManager();
		JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(false));
		if (!replyManager.getResponse()) {
			throw new ErrorMessageException("Login Failed", replyManager.getTranslatedMessage());
		}
		sessionId = jsonObj.getString("sessionId");
		userName = jsonObj.optString("userName");
		canForceCheckOut = jsonObj.optBoolean("canForceCheckOut", false);
		io.infoLog("Logged in as " + userName + ".");
	}

	/**
	 * Ends the session on the server when it can, and here in any case.
	 */
	public void logout() {
		try {
			new JSONReplyManager().readJSONReply(new URLBuilder(this, "logout").getWebAIURL(true));
		} catch (Exception ex) {
			// the session ends here whatever the server answers
		}
		sessionId = "";
	}

	/**
	 * Calls action with the session and the given name, value pairs. A refused call throws an
	 * Exception with the server's translated message.
	 */
	public JSONObject send(String action, String... params) throws Exception {
		URLBuilder urlBuilder = new URLBuilder(this, action);
		for (int i = 0; i < params.length; i += 2) {
			urlBuilder.addParam(params[i], params[i + 1]);
		}
		JSONReplyManager replyManager = new JSONReplyManager();
		JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
		if (!replyManager.getResponse()) {
			throw new Exception(replyManager.getTranslatedMessage());
		}
		return jsonObj;
	}

	public boolean isLoggedIn() {
		return !sessionId.isEmpty();
	}

	public boolean canForceCheckOut() {
		return canForceCheckOut;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getWebServerURL() {
		return io.getPrefs().getWebServerURL();
	}
}
