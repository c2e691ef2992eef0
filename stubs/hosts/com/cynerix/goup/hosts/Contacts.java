/*
 * Stand-in for the phone's contacts (the ContactsContract provider, authority "com.android.contacts", which Robolectric
 * lacks): keeps the contacts a test adds and answers the queries the app makes: phones, e-mails of a contact, and the
 * lookup of a caller's number.
 */
package com.cynerix.goup.hosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class Contacts extends ContentProvider {

	private static final List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();

	// registers the provider for the running test's application, with no contacts
	public static void install() {
		contacts.clear();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	public static void add(String name, String number, String email) {
		Map<String, Object> contact = new HashMap<String, Object>();
		contact.put("contact_id", (long) contacts.size() + 1);
		contact.put("display_name", name);
		contact.put("number", number);
		contact.put("email", email);
		contact.put("photo_id", 0L);
		contacts.add(contact);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection
				: new String[] { "contact_id", "display_name", "data1", "data4", "photo_id" };
		MatrixCursor cursor = new MatrixCursor(columns);
		List<String> path = uri.getPathSegments();
		for (Map<String, Object> contact : contacts) {
			String data;
			if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
				data = (String) contact.get("number");
			} else if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("emails")) {
				data = (String) contact.get("email");
				if (data == null || (selectionArgs != null && !selectionArgs[0].equals(contact.get("contact_id").toString()))) {
					continue;
				}
			} else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
				data = (String) contact.get("number");
				if (!digits(data).equals(digits(path.get(1)))) {
					continue;
				}
			} else {
				return null;
			}
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// data1 is the number or address; an e-mail's data4 is its display name
				row[i] = columns[i].equals("data1") ? data : columns[i].equals("data4") ? contact.get("display_name") : contact.get(columns[i]);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
