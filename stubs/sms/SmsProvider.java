// Stand-in for the phone's SMS provider (the host's, which Robolectric lacks): answers the inbox
// query and the delete that the receiver makes, from the messages a test adds. Register it for
// the authority "sms" with Robolectric.setupContentProvider.
package sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsProvider extends ContentProvider {

	private static final List<String[]> inbox = new ArrayList<String[]>();//_id, address, body

	public static void add(String id, String address, String body) {
		inbox.add(new String[] {id, address, body});
	}

	public static List<String[]> inbox() {
		return inbox;
	}

	public static void clear() {
		inbox.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(projection);
		// Selection and sortOrder are ignored, so all inbox rows return; the real provider filters
		// and sorts.
		if (uri.getPathSegments().get(0).equals("inbox"))
			for (String[] sms : inbox)//a column the projection lacks is skipped, one it names but these lack is null
				c.newRow().add("_id", sms[0]).add("address", sms[1]).add("body", sms[2]);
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {//content://sms/<id>
		int before = inbox.size();
		inbox.removeIf(sms -> sms[0].equals(uri.getLastPathSegment()));
		return before - inbox.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
