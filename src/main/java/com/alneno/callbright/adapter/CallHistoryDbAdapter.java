/*
 * Keeps a per-user call history in a SQLite table, one row per call with username, number,
 * customer and call time in milliseconds. Callers construct the adapter, call open to get a
 * writable database, use the read, insert and delete methods, then close; those methods must not
 * be used before open. Reads return only the current user's rows, newest first, and delete rows
 * older than thirty days as they are met.
 */
package com.alneno.callbright.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.model.CallHistoryItem;

import java.util.ArrayList;
import java.util.Calendar;

public class CallHistoryDbAdapter {
	private static final String KEY_ROWID = "_id";
	private static final String KEY_USERNAME = "Username";
	private static final String KEY_NUMBER = "CallNumber";
	private static final String KEY_CUSTOMER = "Customer";
	private static final String KEY_TIME = "CallTime";

	private static final String DATABASE_NAME = "CSSLocator";
	private static final String DATABASE_TABLE = "CallHistory";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Call time is stored as epoch milliseconds in an integer column, which the month check in
	 * getAllHistory compares against the current time.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE " + DATABASE_TABLE +
			"(" +
				KEY_ROWID + " integer primary key autoincrement, " +
				KEY_USERNAME + " text, " +
				KEY_NUMBER + " text, " +
				KEY_CUSTOMER + " text, " +
				KEY_TIME + " integer" + // save in millis
			")";

	private final Context mCtx;
	/**
	 * Captured once at construction, so rows written or read after a username change need a new
	 * adapter.
	 */
	private final String mUsername;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Thirty days is 2,592,000,000 ms, above Integer.MAX_VALUE, so the L suffix keeps the product
	 * in long arithmetic.
	 */
	private static final long MILLIS_IN_MONTH = 1000L * 60 * 60 * 24 * 30;

	public CallHistoryDbAdapter(Context context) {
		this.mCtx = context;

		SharedPreferences prefs = BaseApplication.getInstance().getPrefs();

		mUsername = prefs.getString("username", "");
	}

	public CallHistoryDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// On first use getWritableDatabase runs DatabaseHelper.onCreate, which creates the table.
		mDb = mDbHelper.getWritableDatabase();

		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/*
	 * CallHistoryDbAdapter CRUD operations
	 */

	public ArrayList<CallHistoryItem> getAllHistory() {
		// Selects only rows for the stored username, ordered by call time descending, so the
		// newest call comes first.
		Cursor cursor = mDb.query(
				DATABASE_TABLE,
				new String[] {KEY_ROWID, KEY_NUMBER, KEY_CUSTOMER, KEY_TIME},
				KEY_USERNAME + "=?", new String[] {mUsername}, null, null, KEY_TIME + " DESC");

		if (cursor.getCount() > 0) {
			ArrayList<CallHistoryItem> items = new ArrayList<>(cursor.getCount());
			CallHistoryItem item;
			int id;
			String number;
			String customer;
			long time;

			while (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
				number = cursor.getString(cursor.getColumnIndex(KEY_NUMBER));
				customer = cursor.getString(cursor.getColumnIndex(KEY_CUSTOMER));
				time = cursor.getLong(cursor.getColumnIndex(KEY_TIME));

				// entries older than a month are removed
				if (Math.abs(Calendar.getInstance().getTimeInMillis() - time) > MILLIS_IN_MONTH) {
					// Math.abs means rows more than thirty days in the future are deleted too;
					// deleted rows are left out of the returned list.
					deleteHistoryItem(id);
				} else {
					item = new CallHistoryItem(id, number, customer, time);
					items.add(item);
				}
			}

			cursor.close();

			return items;
		}

		cursor.close();
		return new ArrayList<>();
	}

	public void createHistoryItem(String number, String customer) {
		ContentValues callHistory = new ContentValues();

		callHistory.put(KEY_USERNAME, mUsername);
		callHistory.put(KEY_NUMBER, number);
		callHistory.put(KEY_CUSTOMER, customer);
		// The time is taken at insert, so every new row counts as current.
		callHistory.put(KEY_TIME, Calendar.getInstance().getTimeInMillis());
		mDb.insert(DATABASE_TABLE, null, callHistory);
	}

	public void deleteHistoryItem(int rowId) {
		mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)});
	}

	/*
	 * DatabaseHelper class to handle database management
	 */

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version changes only log; the schema is left unchanged.
			Log.i(getClass().getSimpleName(), "Upgrading database from version " + oldVersion
					+ " to " + newVersion);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade is handled the same way as an upgrade.
			onUpgrade(db, oldVersion, newVersion);
		}
	}
}
