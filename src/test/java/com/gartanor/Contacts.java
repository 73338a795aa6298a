/*
 * Serves a fixed address book to the code under test. hold stores one phone number and one e-mail
 * in static fields and registers this provider under the contacts authority. After that, every
 * query gets a one-column, one-row cursor chosen only by the uri; projection, selection and sort
 * are ignored.
 */
package com.gartanor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The phone's address book as the contacts provider gives it: one contact, a phone and an e-mail. */
public class Contacts extends ContentProvider {
	/**
	 * These are static because Robolectric builds the provider instance itself. If hold has not
	 * run first, the phone and e-mail cursors carry null.
	 */
	static String phone, email;

	public static void hold(String phoneNumber, String emailAddress) {
		phone = phoneNumber;
		email = emailAddress;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
			return row(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
		if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI))
			return row(ContactsContract.CommonDataKinds.Email.DATA, email);
		// Any other uri, such as a contact lookup, gets the same display name every time.
		return row(ContactsContract.Contacts.DISPLAY_NAME, "Contacto");
	}

	private static Cursor row(String column, String value) {
		// The single column takes the name the caller expects for that uri, so code reading by
		// column name finds its value in the only row.
		MatrixCursor cursor = new MatrixCursor(new String[] { column });
		cursor.addRow(new Object[] { value });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
