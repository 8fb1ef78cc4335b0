/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook): the answer to a Request.
 */
package com.facebook;

public class Response {
	private final Exception error;

	Response(Exception error) {
		this.error = error;
	}

	/**
	 * Gives an Exception here. The SDK's getError gives a FacebookRequestError.
	 */
	public Exception getError() {
		return error;
	}
}
