/*
 * Stores LocalRequest objects in the "requests" SQLite table, reads them all back, and deletes
 * them by row id. The kind enum is written as an integer code (MEASUREPOINT 0, OPTOUT 1, OPTIN 2),
 * and cursorToLocalRequest maps it back with the same codes. Each method opens its own database
 * from the helper and closes it before returning.
 */
package de.peltezo.lib.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.peltezo.lib.model.LocalRequest;

import java.util.ArrayList;
import java.util.List;

public class LocalRequestDaoImpl implements LocalRequestDao {

	private final DatabaseHelper helper;

	public LocalRequestDaoImpl(DatabaseHelper helper) {
		this.helper = helper;
	}

	@Override
	public List<LocalRequest> getAllLocalRequest() {
		List<LocalRequest> localRequests = new ArrayList<LocalRequest>();
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query("requests", new String[] { "_id", "kind",
				"postParams", "timestamp" }, null, null, null, null, null);
		// On an empty table moveToFirst() fails and isAfterLast() is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			localRequests.add(cursorToLocalRequest(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return localRequests;
	}

	@Override
	public long createLocalRequest(LocalRequest localRequest) {
		ContentValues values = new ContentValues();
		int kind = 0;
		// These codes must stay in step with the reverse mapping in cursorToLocalRequest, or
		// stored rows come back with the wrong kind.
		switch (localRequest.getKind()) {
		case MEASUREPOINT:
			kind = 0;
			break;
		case OPTOUT:
			kind = 1;
			break;
		case OPTIN:
			kind = 2;
			break;
		}
		// A timestamp of 0 counts as unset and is replaced by the current time, so every stored
		// row carries a real time.
		values.put("timestamp", (localRequest.getTimestamp() == 0) ? System
				.currentTimeMillis() : localRequest.getTimestamp());
		values.put("kind", kind);
		values.put("postParams", localRequest.getPostParams());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert("requests", null, values);
		db.close();
		return 0;
	}

	@Override
	public void deleteLocalRequest(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("requests", "_id = " + id, null);
		db.close();
	}

	private LocalRequest cursorToLocalRequest(Cursor cursor) {
		LocalRequest localRequest = new LocalRequest();
		// Column indexes follow the projection order in getAllLocalRequest: 0 _id, 1 kind, 2
		// postParams, 3 timestamp.
		localRequest.setId(cursor.getLong(0));
		int kind = cursor.getInt(1);
		LocalRequest.RequestKind requestKind = null;
		// A code other than 0, 1 or 2 leaves the kind null rather than failing.
		switch (kind) {
		case 0:
			requestKind = LocalRequest.RequestKind.MEASUREPOINT;
			break;
		case 1:
			requestKind = LocalRequest.RequestKind.OPTOUT;
			break;
		case 2:
			requestKind = LocalRequest.RequestKind.OPTIN;
			break;
		}
		localRequest.setTimestamp(cursor.getLong(3));
		localRequest.setKind(requestKind);
		localRequest.setPostParams(cursor.getString(2));
		return localRequest;
	}
}
