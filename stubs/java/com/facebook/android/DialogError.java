// Stand-in for the Facebook SDK (com.facebook.android): an error of the sign-in dialog.
package com.facebook.android;

/**
 * The code and URL have no getters, unlike the SDK's DialogError.
 */
public class DialogError extends Throwable {
	private final int errorCode;
	private final String failingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}
}
