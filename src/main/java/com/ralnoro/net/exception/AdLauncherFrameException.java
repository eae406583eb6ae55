package com.ralnoro.net.exception;

/**
 * Thrown when the main window cannot take a change, such as a second panel for an ad already in transit.
 */
public class AdLauncherFrameException extends Exception {
	public AdLauncherFrameException(String message) {
		super(message);
	}
}
