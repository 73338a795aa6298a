// Stand-in for the Facebook SDK (com.facebook.android), a sign-in service: authorize() signs in at
// once as the account whose Facebook id the system property "facebook.account" names (refusing
// none, or one the Graph API host does not know), and
// request() asks the Graph API host (graph.facebook.com, which stubs/hosts points at the stub
// server) with that account's token.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	/**
	 * Plain HTTP, whereas the SDK reaches the Graph API over HTTPS.
	 */
	private static final String GRAPH_URL = "http://graph.facebook.com/";
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * The app id is dropped; the SDK's Facebook keeps it and refuses a null one.
	 */
	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String account = System.getProperty("facebook.account", "");
		if (account.length() == 0) {
			listener.onError(new DialogError("No Facebook account to sign in", -1, GRAPH_URL));
			return;
		}
		accessToken = account;
		try {
			if (request("me").contains("\"error\"")) {
				accessToken = null;
				listener.onError(new DialogError("Unknown Facebook account " + account, -1, GRAPH_URL));
				return;
			}
		} catch (IOException e) {
			accessToken = null;
			listener.onError(new DialogError(e.toString(), -1, GRAPH_URL));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Does nothing here; in the SDK it completes a sign-in carried out by another activity.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		parameters.putString("access_token", accessToken == null ? "" : accessToken);
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		}
		boolean post = "POST".equals(httpMethod);
		URL url = new URL(GRAPH_URL + graphPath + (post ? "" : "?" + query));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(httpMethod);
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
				: connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		in.close();
		return body.toString("UTF-8");
	}
}
