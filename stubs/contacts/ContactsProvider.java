// Stand-in for the phone's contacts provider (the host's, which Robolectric lacks): answers the
// three queries the app makes, from the contacts a test adds. Register it for the authority
// "com.android.contacts" with Robolectric.setupContentProvider.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static final List<String[]> contacts = new ArrayList<String[]>();//id, name, number

	public static void add(String id, String name, String number) {
		contacts.add(new String[] {id, name, number});
	}

	public static void clear() {
		contacts.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection and sortOrder are ignored, unlike the real provider: each branch returns its
		// own fixed columns in the order contacts were added.
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("phone_lookup")) {//PhoneLookup.CONTENT_FILTER_URI/number
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER});
			for (String[] contact : contacts)
				if (PhoneNumberUtils.compare(contact[2], path.get(1)))
					c.addRow(new Object[] {contact[1], contact[2]});
			return c;
		}
		if (path.get(0).equals("contacts")) {//Contacts.CONTENT_URI/id, the picker's result
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			for (String[] contact : contacts)
				if (contact[0].equals(uri.getLastPathSegment()))
					c.addRow(new Object[] {contact[0], contact[1], contact[2] == null ? "0" : "1"});
			return c;
		}
		//CommonDataKinds.Phone.CONTENT_URI, selection "contact_id = id"
		MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER});
		// The id is the selection text after '='. selectionArgs are ignored, unlike the real
		// provider, which binds them.
		String id = selection.substring(selection.indexOf('=') + 1).trim();
		for (String[] contact : contacts)
			if (contact[0].equals(id) && contact[2] != null)
				c.addRow(new Object[] {contact[0], contact[2]});
		return c;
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
