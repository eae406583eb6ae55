package com.ralnoro.net.exception;

/**
 * Thrown when the server answers that a call needs a logged in session.
 */
public class LoginRequiredException extends Exception {
	public LoginRequiredException(String message) {
		super(message);
	}
}
