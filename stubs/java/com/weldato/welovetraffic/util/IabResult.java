package com.weldato.welovetraffic.util;

/**
 * Stand-in for the In-app Billing sample's IabResult: whether a billing step succeeded, and a
 * message saying why not.
 */
public class IabResult {
	boolean success;
	String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String toString() {
		return "IabResult: " + message;
	}
}
