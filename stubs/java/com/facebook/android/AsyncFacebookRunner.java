// Stand-in for the Facebook SDK (com.facebook.android): the asynchronous runner, built but not
// called by the app.
package com.facebook.android;

/**
 * Has no request methods, unlike the SDK's runner.
 */
public class AsyncFacebookRunner {
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}
}
