/*
 * Runs one HTTP request per instance and reports the outcome through an Android Handler. The
 * public helpers pick a request kind and URL, then call create, which stores them in fields and
 * pushes the instance to ConnectionManager. run reads those fields and sends DID_START. It then
 * executes the request and sends either DID_SUCCEED with the body text or a Bitmap, or DID_ERROR
 * with the exception. Because the request lives in shared fields, an instance carries one request
 * at a time, and run always finishes by calling didComplete.
 */
package com.gartanor.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartanor.utils.MD5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class HttpConnection implements Runnable {
	/**
	 * These are the Handler message codes. For DID_SUCCEED, obj holds the body String or Bitmap;
	 * for DID_ERROR, obj holds the thrown exception.
	 */
	public static final int DID_START = 0, DID_ERROR = 1, DID_SUCCEED = 2;
	/**
	 * BITMAP must stay the largest code, because run passes every kind below it to processEntity.
	 */
	private static final int GET = 0, POST = 1, PUT = 2, DELETE = 3, REQUEST = 4, POSTLIST = 5, BITMAP = 6;
	private Handler handler;
	private HttpClient httpClient;
	private String url, data;
	private int method;
	private List<NameValuePair> list;
	private HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

		@Override
          public boolean retryRequest(IOException exception, int executionCount,
                HttpContext context) {
                if (executionCount >= 5) {
                  // Do not retry if over max retry count
                  return false;
                }
                if (exception instanceof NoHttpResponseException) {
                  // Retry if the server dropped connection on us
                  return true;
                }
                if (exception instanceof ClientProtocolException) {
                  // Retry on protocol errors
                  return true;
                }
                return false;
              }
		
	};

	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor needs a thread that
	 * has one, usually the main thread.
	 */
	public HttpConnection() {
		this(new Handler());
	}

	public HttpConnection(Handler _handler) {
		handler = _handler;
	}

	public void create(int _method, String _url, String _data) {
		method = _method;
		url = _url;
		data = _data;
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * Leaves data untouched; only the REQUEST and POSTLIST branches of run read list.
	 */
	public void create(int _method, String _url, List<NameValuePair> _list) {
		method = _method;
		url = _url;
		list = _list;
		ConnectionManager.getInstance().push(this);
	}

	public void get(String _url) {
		create(GET, _url, "");
	}

	public void post(String _url, String _data) {
		create(POST, _url, _data);
	}

	/**
	 * The list needs at least two pairs, because run replaces the second pair with a hashed
	 * password.
	 */
	public void request(List<NameValuePair> mList) {
		create(REQUEST, "http://www.login-service.example/engine/valida.php", mList);
	}

	public void requestEmail(List<NameValuePair> mList) {
		create(POSTLIST, "http://www.login-service.example/engine/valida.php", mList);
	}

	public void requestList(List<NameValuePair> mList, String fecha) {
		create(GET, "http://www.club-listings.example/InterfacesExternas/DiscotecasMadrid.php?fecha="+fecha, mList);
	}
	
	public void postList2(List<NameValuePair> mList, String url) {
		create(POSTLIST, url, mList);
	}
	
	public void postList(List<NameValuePair> mList) {
		create(POSTLIST, "http://www.club-listings.example/InterfacesExternas/Listas.php", mList);
	}

	public void put(String _url, String _data) {
		create(PUT, _url, _data);
	}

	public void delete(String _url) {
		create(DELETE, _url, "");
	}
	
	public void bitmap(String _url) {
		create(BITMAP, _url, "");
	}

	@Override
	public void run() {
		// DID_START goes out before any network work, so the receiver sees it even when the
		// request then fails.
		handler.sendMessage(Message.obtain(handler, DID_START));
		HttpRequestBase request=null;
		HttpResponse response=null;
		// A fresh client is built on every run, so no connection state carries over between
		// requests.
		httpClient = new DefaultHttpClient();
		try {
			switch (method) {
			case REQUEST:
			case POSTLIST:
				HttpPost httpRequest=null;

				httpRequest = new HttpPost(url);
				if(method==REQUEST) {
					// The second parameter holds the password, sent as its MD5 hash
					String passMD5 = "";
					try {
						passMD5 = MD5.getInstance().hashData(
								list.get(1).getValue().getBytes());
						} catch (Exception ex) {
						ex.printStackTrace();
						Log.d("HttpApp", "Error md5");
					}
					
					// This replaces index 1 in the caller's own list, so the plain value is gone
					// after run. If hashing threw, the empty string is sent instead.
					list.set(1, new BasicNameValuePair("password", passMD5));

				}
				
				httpRequest.setEntity(new UrlEncodedFormEntity(list));
				response = httpClient.execute(httpRequest);
				break;
				
			case GET:
				request = new HttpGet(url);
				response = httpClient.execute(request);
				break;
			case POST:
				request = new HttpPost(url);
				((HttpPost) request).setEntity(new StringEntity(data));
				response = httpClient.execute(request);
				break;
			case PUT:
				request = new HttpPut(url);
				((HttpPut) request).setEntity(new StringEntity(data));
				response = httpClient.execute(request);
				break;
			case DELETE:
				request = new HttpDelete(url);
				response = httpClient.execute(request);
				break;
			case BITMAP:
				request = new HttpGet(url);
				response = httpClient.execute(request);
				processBitmapEntity(response.getEntity());
				break;
			}
			
			// BITMAP already handled its entity inside the switch; every other kind is read here
			// as text.
			if(method<BITMAP)
				processEntity(response.getEntity());
		} catch (Exception e) {
			// Any exception ends up here, including a missing list or an unknown method that
			// leaves response null. It is delivered as DID_ERROR, and didComplete below still
			// runs.
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		
		ConnectionManager.getInstance().didComplete(this);
	}
	
	private void processEntity(HttpEntity entity) throws IllegalStateException,
			IOException {
		// Lines are joined without separators, so a two-line body "a" and "b" arrives as "ab".
		// Bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				entity.getContent()));
		String data2 = "", line;
		while ((line = reader.readLine()) != null) {
			data2 += line;
		}
		Message m=Message.obtain(handler, DID_SUCCEED, data2);
		handler.sendMessage(m);
	}

	private void processBitmapEntity(HttpEntity entity) throws IOException {
		// Buffers the whole response in memory, so decodeStream reads from a complete, repeatable
		// stream.
		BufferedHttpEntity bufHttpEntity =  new BufferedHttpEntity(entity);
		Bitmap bm = null;
		// decodeStream returns null for data it cannot decode, and that null is still sent as
		// DID_SUCCEED.
		bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}
}
