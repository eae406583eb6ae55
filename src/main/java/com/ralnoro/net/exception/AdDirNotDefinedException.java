package com.ralnoro.net.exception;

/**
 * Thrown when the ad location preference is empty, so no ad folder can be named.
 */
public class AdDirNotDefinedException extends Exception {
	public AdDirNotDefinedException(String message) {
		super(message);
	}
}
