/*
 * Keeps the settings in a Properties object that is loaded once, when the object is built, and
 * written back only by save(), so the setters change memory alone until then. Every getter goes
 * through get(). The boolean getters pass its result to Boolean.parseBoolean, so only "true" in
 * any letter case reads as true; "yes" or "1" read as false.
 */
package com.ralnoro.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings, kept in <user.home>/.adlauncher/preferences.properties. A missing file or
 * key reads as "" or false.
 */
public class AdManagerPreferences {
	private final File file = new File(System.getProperty("user.home"), ".adlauncher/preferences.properties");
	private final Properties props = new Properties();

	/**
	 * The constructor never throws: a read error is only printed, and any key not loaded before
	 * the error falls back to its default.
	 */
	public AdManagerPreferences() {
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				System.err.println("Failed to read preferences: " + ex.getMessage());
			}
		}
	}

	public void save() throws IOException {
		// mkdirs creates the .adlauncher folder on the first save; without it FileOutputStream
		// fails when the folder is missing.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, "AdLauncher preferences");
		} finally {
			out.close();
		}
	}

	/**
	 * The "" default spares callers a null check, so AdDir.getDir can test the ad location with
	 * isEmpty().
	 */
	private String get(String key) {
		return props.getProperty(key, "");
	}

	public String getWebServerURL() {
		return get("webServerURL");
	}

	public void setWebServerURL(String url) {
		props.setProperty("webServerURL", url);
	}

	public String getAdLocation() {
		return get("adLocation");
	}

	public void setAdLocation(String adLocation) {
		props.setProperty("adLocation", adLocation);
	}

	public boolean getRememberMe() {
		return Boolean.parseBoolean(get("rememberMe"));
	}

	public void setRememberMe(boolean rememberMe) {
		props.setProperty("rememberMe", String.valueOf(rememberMe));
	}

	public String getUserName() {
		return get("userName");
	}

	public void setUserName(String userName) {
		props.setProperty("userName", userName);
	}

	public String getPassword() {
		return get("password");
	}

	public void setPassword(String password) {
		props.setProperty("password", password);
	}

	public boolean getOpenRevisionsAfterCheckout() {
		return Boolean.parseBoolean(get("openRevisionsAfterCheckout"));
	}

	public void setOpenRevisionsAfterCheckout(boolean open) {
		props.setProperty("openRevisionsAfterCheckout", String.valueOf(open));
	}

	public String getConnectionProfile() {
		return get("connectionProfile");
	}
}
