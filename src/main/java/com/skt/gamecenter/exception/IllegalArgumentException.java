package com.skt.gamecenter.exception;

/**
 * Thrown by the API methods for an argument that is null, or empty where a value is needed.
 */
public class IllegalArgumentException extends Exception {

	public IllegalArgumentException(String message) {
		super(message);
	}
}
