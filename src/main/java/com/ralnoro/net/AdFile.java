package com.ralnoro.net;

/**
 * A file of an ad folder: its path relative to the folder and its modified time (epoch ms).
 */
public class AdFile {
	private final String name;
	private final long modified;

	public AdFile(String name, long modified) {
		this.name = name;
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	public long getModified() {
		return modified;
	}
}
