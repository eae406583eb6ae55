package com.ralnoro.net.exception;

/**
 * Thrown when the server no longer knows the session of a call.
 */
public class SessionException extends Exception {
	public SessionException(String message) {
		super(message);
	}
}
