/*
 * A lazily created singleton whose hashData returns the MD5 digest of the given bytes as 32
 * lowercase hex characters.
 */
package com.gartanor.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex MD5 digests: the server only ever sees the password as its MD5.
 */
public class MD5 {
	private static MD5 instance;

	/**
	 * Synchronized, so racing threads still create only one instance.
	 */
	public static synchronized MD5 getInstance() {
		if (instance == null)
			instance = new MD5();
		return instance;
	}

	public String hashData(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
