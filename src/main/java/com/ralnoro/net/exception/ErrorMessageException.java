package com.ralnoro.net.exception;

/**
 * An error to show to the user under a title of its own.
 */
public class ErrorMessageException extends Exception {
	private final String title;

	public ErrorMessageException(String title, String message) {
		super(message);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
