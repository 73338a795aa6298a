// Stand-in for the Facebook SDK (com.facebook.android): an error that Facebook answered.
package com.facebook.android;

/**
 * Message only; the SDK's error also carries a type and a code.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
