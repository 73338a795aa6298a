/*
 * Keeps the signed-in Twitter name in a private "twitter_session" preferences file under the key
 * "username". authorize writes that name from the twitter.account system property and reports the
 * result to the listener, while hasAccessToken and getUsername read it back. updateStatus posts a
 * form with the status, that name and the consumer key, and throws on any reply other than 200.
 * setListener must be called before authorize, since authorize calls the listener without a null
 * check.
 */
package com.gartanor.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's Twitter client: signs the user in once, keeps the session, and posts status updates.
 * Signing in is stood in for here: it succeeds at once as the account that the system property
 * "twitter.account" names (none named: it fails), and the session is that account's name.
 */
public class TwitterApp {

	private static final String UPDATE_URL = "http://api.twitter.com/1.1/statuses/update.json";

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	private final SharedPreferences session;
	private final String consumerKey;
	private TwDialogListener listener;

	public TwitterApp(Context context, String consumerKey, String secretKey) {
		session = context.getSharedPreferences("twitter_session", Context.MODE_PRIVATE);
		this.consumerKey = consumerKey;
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * An empty stored name, the default when nothing was stored, counts as not signed in.
	 */
	public boolean hasAccessToken() {
		return getUsername().length() > 0;
	}

	public String getUsername() {
		return session.getString("username", "");
	}

	/**
	 * With the property empty, onError fires and nothing is written, so a name stored earlier
	 * stays in the session.
	 */
	public void authorize() {
		String account = System.getProperty("twitter.account", "");
		if (account.length() == 0) {
			listener.onError("No Twitter account to sign in");
			return;
		}
		session.edit().putString("username", account).commit();
		listener.onComplete(account);
	}

	/** Posts the status as the signed-in user; throws when Twitter does not take it. */
	public void updateStatus(String status) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		// Every value is URL-encoded as UTF-8; for example, a status of "hi there" goes out as
		// "status=hi+there".
		out.write(("status=" + URLEncoder.encode(status, "UTF-8") + "&screen_name="
				+ URLEncoder.encode(getUsername(), "UTF-8") + "&oauth_consumer_key="
				+ URLEncoder.encode(consumerKey, "UTF-8")).getBytes("UTF-8"));
		out.close();
		// Only exactly 200 passes; any other code, 201 included, becomes the exception message.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("Twitter answered " + connection.getResponseCode());
		connection.disconnect();
	}
}
