package com.ralnoro.net;

import com.ralnoro.lang.LanguageManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Reads one JSON reply of the ad server and keeps its response flag, message code and arguments.
 */
public class JSONReplyManager {
	private boolean response = false;
	private String message = "";
	private String[] args = new String[0];

	/**
	 * Reads the reply of url. A reply that asks for a login throws LoginRequiredException, one
	 * for an unknown session SessionException.
	 */
	public JSONObject readJSONReply(String url) throws IOException, LoginRequiredException, SessionException {
		InputStream in = new URL(url).openStream();
		JSONObject jsonObj;
		try {
			jsonObj = JSONObject.fromObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}

		response = jsonObj.optBoolean("response", false);
		message = jsonObj.optString("message", "");
		JSONArray argArray = jsonObj.optJSONArray("args");
		args = new String[argArray == null ? 0 : argArray.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = argArray.getString(i);
		}

		if (message.equals("ERROR_LOGIN_REQUIRED")) {
			throw new LoginRequiredException(getTranslatedMessage());
		}
		if (message.equals("ERROR_SESSION_EXPIRED")) {
			throw new SessionException(getTranslatedMessage());
		}
		return jsonObj;
	}

	public boolean getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The text of the message code with its arguments filled in, or the code itself when there is
	 * no text for it.
	 */
	public String getTranslatedMessage() {
		String text = new LanguageManager().getSCSMessage(message, args);
		return text.isEmpty() ? message : text;
	}
}
