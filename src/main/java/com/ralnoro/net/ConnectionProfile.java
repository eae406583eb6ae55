package com.ralnoro.net;

/**
 * A named set of server settings. Nothing in this version fills the list of profiles.
 */
public class ConnectionProfile {
	private final String profileName;

	public ConnectionProfile(String profileName) {
		this.profileName = profileName;
	}

	public String getProfileName() {
		return profileName;
	}
}
