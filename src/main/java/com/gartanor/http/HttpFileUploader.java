/*
 * Uploads a local image file, together with the stored user name and the MD5 of the stored
 * password, as one multipart/form-data POST. The constructor parses the URL, derives the remote
 * file name from the user id and loads the default SharedPreferences. doStart writes the nick,
 * password and archivo parts by hand and streams the file in chunks. It then closes the boundary
 * and reads the whole reply, which is only logged. doStart does blocking network I/O, so it has to
 * be called off the main thread.
 */
package com.gartanor.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartanor.preferences.Preferences;
import com.gartanor.utils.MD5;
import com.gartanor.utils.UtilsBitmap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFileUploader implements Runnable {
	URL connectURL;

	String params, remoteName, responseString,
			idusuario;
	byte[] dataToServer;
	File file;
	static String TAG = "HttpFileUploader";
	Context context;
	SharedPreferences mPrefs = null;

	/**
	 * If urlString fails to parse, connectURL stays null, and the later openConnection call throws
	 * into doStart's last catch.
	 */
	public HttpFileUploader(String urlString, String idusuario, File file,
			Context c) {
		try {
			connectURL = new URL(urlString);
		} catch (Exception ex) {
			Log.i(TAG, "Malformated URL");
		}
		params = "=";
		this.file = file;
		// The remote name is the user id plus .jpg whatever the local file is called; for example,
		// id 42 gives 42.jpg.
		this.remoteName=idusuario+".jpg";
		this.idusuario=idusuario;
		this.context = c;
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public void doStart() {
        String ruta=file.getAbsolutePath();
        BitmapFactory.decodeFile(ruta);

	     
            Matrix mat = new Matrix();
     
            mat.postRotate(UtilsBitmap.getExifOrientation(ruta));
	     
		// Each part starts with -- plus the boundary and ends its headers with an empty CRLF line.
		// The body ends with the boundary followed by --. This boundary must match the one
		// declared in Content-Type.
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		try {
		    FileInputStream fis = new FileInputStream(file);
			Log.e(TAG, "Starting uploading avatar ... ");

			// Open a HTTP connection to the URL
			HttpURLConnection conn = (HttpURLConnection) connectURL
					.openConnection();
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

		    
		    
		    String passMD5 = "";
		    
			// If hashing fails, passMD5 stays empty and the upload goes ahead with an empty
			// password field.
			try {
				passMD5 = MD5.getInstance().hashData(
						Preferences.getPassword(mPrefs).getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();

				Log.d(TAG, "Error md5");
			}
			

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"nick\"");
			dos.writeBytes(lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(Preferences.getUser(mPrefs));

		    dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);

			dos.writeBytes("Content-Disposition: form-data; name=\"password\"");
			dos.writeBytes(lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(passMD5);

		    dos.writeBytes(lineEnd);
		    
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			
			dos.writeBytes("Content-Type: image/jpeg;boundary=" + boundary + lineEnd);

	        dos.writeBytes("Content-Disposition: form-data; name=\"archivo\";filename=\""+this.remoteName + "\"" + lineEnd);
	        dos.writeBytes(lineEnd);
			Log.e(TAG, "Headers are written");


		    // The chunk size is the smaller of available() and 1024. For example, 2500 bytes go
		    // out as 1024, 1024 and 452; then available() is 0, read asks for 0 bytes and returns
		    // 0, which ends the loop.
		    int bytesAvailable = fis.available();
		    int maxBufferSize = 1024;
		    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
		    
		    byte[] buffer=new byte[bufferSize];

		    // read file and write it into form...
		    int bytesRead = fis.read(buffer, 0, bufferSize);  
		    while (bytesRead > 0)
		    {
		      dos.write(buffer, 0, bytesRead);
		      bytesAvailable = fis.available();
		      bufferSize = Math.min(bytesAvailable, maxBufferSize);
		      bytesRead = fis.read(buffer, 0, bufferSize);
		    }

		    // send multipart form data necessary after file data...
		    dos.writeBytes(lineEnd);
		    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		    
			Log.i(TAG, String.valueOf(dos.size()));
		    Log.e(TAG, "File is written");
		    fis.close();
		    dos.flush();
		    // Asking for the input stream completes the request and blocks until the server
		    // answers.
		    InputStream is = conn.getInputStream();
		    // retrieve the response from server
		    int ch;

		    StringBuffer b = new StringBuffer();
		    // Each byte becomes one char, so only single-byte text is reproduced exactly.
		    while( ( ch = is.read() ) != -1 ){ b.append( (char)ch ); }
		    String s=b.toString();
		    Log.i(TAG,"response from server: "+s+".");		    
		    is.close();
		    
		    dos.close();
		    conn.disconnect();
			
		} catch (MalformedURLException ex) {

			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}

		catch (IOException ioe) {

			// Failures are only logged; doStart returns normally and the caller gets no signal.
			Log.e(TAG, "error: " + ioe.getMessage(), ioe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void run(){
	}
}
