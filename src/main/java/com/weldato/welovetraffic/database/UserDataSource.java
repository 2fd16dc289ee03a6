/*
 * Reads and writes the single signed-in user row in the user table through MySQLiteHelper. Callers
 * must call open() before any other method, because open() is what sets the shared database field,
 * and close() releases it again. The update methods change one or more columns of the row whose
 * _id they are given and return how many rows changed. createUser inserts a row and reads it back.
 * The getters pick a row by user_id, or the first row whose logout flag is 0. Every read goes
 * through cursorToUser, which maps columns by position.
 */
package com.weldato.welovetraffic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class UserDataSource {

	/**
	 * Null until open() runs; every query or update method dereferences it, so calling one earlier
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;

	/**
	 * cursorToUser reads columns by index 0 to 17 in exactly this order, so this array and those
	 * indexes must change together.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_USER_ID,
			MySQLiteHelper.COLUMN_LICENSE_NUMBER,
			MySQLiteHelper.COLUMN_DISPLAY_NAME, MySQLiteHelper.COLUMN_EMAIL, MySQLiteHelper.COLUMN_GENDER,
			MySQLiteHelper.COLUMN_PICTURE, MySQLiteHelper.COLUMN_ACCOUNT_TYPE, MySQLiteHelper.COLUMN_DEVICE_ID,
			MySQLiteHelper.COLUMN_ADDRESS, MySQLiteHelper.COLUMN_VISIBLE,
			MySQLiteHelper.COLUMN_CAR,
			MySQLiteHelper.COLUMN_AGE, MySQLiteHelper.COLUMN_PICTURE2, MySQLiteHelper.COLUMN_PICTURE3,
			MySQLiteHelper.COLUMN_FREE_CHATS, MySQLiteHelper.COLUMN_SHARE, MySQLiteHelper.COLUMN_LOGOUT };

	public UserDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		// The first call runs the helper's onCreate or onUpgrade, and it throws if the file cannot
		// be opened for writing.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void emptyTable() {
		// The where clause "1" is true for every row, so the whole table is emptied.
		database.delete(MySQLiteHelper.TABLE_USER, "1", null);
	}

	public int updateAccountType(Long id, String account_type) {
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_ACCOUNT_TYPE, account_type);
		// The id is quoted as text, so id 5 gives "_id='5'"; the integer column converts '5' to 5
		// and the row matches. A null id gives "_id='null'", which matches nothing and returns 0.
		return database.update(MySQLiteHelper.TABLE_USER,
				args,
				MySQLiteHelper.COLUMN_ID + "='" + id + "'",
				null);
	}

	public int updateAddress(Long id, String address) {
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_ADDRESS, address);
		return database.update(MySQLiteHelper.TABLE_USER,
				args,
				MySQLiteHelper.COLUMN_ID + "='" + id + "'",
				null);
	}

	public int updateShare(Long id) {
		ContentValues args = new ContentValues();
		// Share is only ever set to "1" here; only updateUser can write another value.
		args.put(MySQLiteHelper.COLUMN_SHARE, "1");
		return database.update(MySQLiteHelper.TABLE_USER,
				args,
				MySQLiteHelper.COLUMN_ID + "='" + id + "'",
				null);
	}

	public int updateLogout(Long id, int logout) {
		ContentValues args = new ContentValues();
		// getUser returns only rows whose logout is 0, so any other value hides this row from it.
		args.put(MySQLiteHelper.COLUMN_LOGOUT, logout);
		return database.update(MySQLiteHelper.TABLE_USER,
				args,
				MySQLiteHelper.COLUMN_ID + "='" + id + "'",
				null);
	}

	public int updateFreeChats(Long id, String chats) {
		ContentValues args = new ContentValues();
		args.put(MySQLiteHelper.COLUMN_FREE_CHATS, chats);
		return database.update(MySQLiteHelper.TABLE_USER,
				args,
				MySQLiteHelper.COLUMN_ID + "='" + id + "'",
				null);
	}

	/**
	 * Rewrites every column except user_id and logout, and each argument must be non-null because
	 * all of these columns are declared not null.
	 */
	public int updateUser(Long id, String license_number,
			String display_name, String email, String gender, String picture,
			String account_type, String device_id, String address,
			String visible, String car, String age, String picture2,
			String picture3, String free_chats, String share) {

		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_LICENSE_NUMBER, license_number);
		values.put(MySQLiteHelper.COLUMN_DISPLAY_NAME, display_name);
		values.put(MySQLiteHelper.COLUMN_EMAIL, email);
		values.put(MySQLiteHelper.COLUMN_GENDER, gender);
		values.put(MySQLiteHelper.COLUMN_PICTURE, picture);
		values.put(MySQLiteHelper.COLUMN_ACCOUNT_TYPE, account_type);
		values.put(MySQLiteHelper.COLUMN_DEVICE_ID, device_id);
		values.put(MySQLiteHelper.COLUMN_ADDRESS, address);
		values.put(MySQLiteHelper.COLUMN_VISIBLE, visible);
		values.put(MySQLiteHelper.COLUMN_CAR, car);
		values.put(MySQLiteHelper.COLUMN_AGE, age);
		values.put(MySQLiteHelper.COLUMN_PICTURE2, picture2);
		values.put(MySQLiteHelper.COLUMN_PICTURE3, picture3);
		values.put(MySQLiteHelper.COLUMN_FREE_CHATS, free_chats);
		values.put(MySQLiteHelper.COLUMN_SHARE, share);
		return database.update(MySQLiteHelper.TABLE_USER,
				values,
				MySQLiteHelper.COLUMN_ID + "='" + id + "'",
				null);
	}

	public User createUser(String user_id, String license_number,
			String display_name, String email, String gender, String picture,
			String account_type, String device_id, String address,
			String visible, String car, String age, String picture2,
			String picture3, String free_chats, String share) {

		// Every value must be non-null for the insert to satisfy the table's not null columns.
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_USER_ID, user_id);
		values.put(MySQLiteHelper.COLUMN_LICENSE_NUMBER, license_number);
		values.put(MySQLiteHelper.COLUMN_DISPLAY_NAME, display_name);
		values.put(MySQLiteHelper.COLUMN_EMAIL, email);
		values.put(MySQLiteHelper.COLUMN_GENDER, gender);
		values.put(MySQLiteHelper.COLUMN_PICTURE, picture);
		values.put(MySQLiteHelper.COLUMN_ACCOUNT_TYPE, account_type);
		values.put(MySQLiteHelper.COLUMN_DEVICE_ID, device_id);
		values.put(MySQLiteHelper.COLUMN_ADDRESS, address);
		values.put(MySQLiteHelper.COLUMN_VISIBLE, visible);
		values.put(MySQLiteHelper.COLUMN_CAR, car);
		values.put(MySQLiteHelper.COLUMN_AGE, age);
		values.put(MySQLiteHelper.COLUMN_PICTURE2, picture2);
		values.put(MySQLiteHelper.COLUMN_PICTURE3, picture3);
		values.put(MySQLiteHelper.COLUMN_FREE_CHATS, free_chats);
		values.put(MySQLiteHelper.COLUMN_SHARE, share);
		// Logout starts at 0, so the new row is one that getUser can return.
		values.put(MySQLiteHelper.COLUMN_LOGOUT, 0);
		// Insert returns the new _id, or -1 if the row was rejected; with -1 the query below finds
		// no row, and reading from the empty cursor throws.
		long insertId = database.insert(MySQLiteHelper.TABLE_USER, null, values);

		// Reading the row back gives the caller the generated _id along with the values exactly as
		// stored.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_USER, allColumns,
				MySQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null,
				null);
		User newUser;
		try{
			cursor.moveToFirst();
			newUser = cursorToUser(cursor);
		}finally {
			cursor.close();
		}

		return newUser;
	}

	private User cursorToUser(Cursor cursor) {
		User user = new User();
		// Each index here is the position of the same column in allColumns; index 0 is _id.
		user.setId(cursor.getLong(0));
		user.setUserId(cursor.getString(1));
		user.setLicenseNumber(cursor.getString(2));
		user.setDisplayName(cursor.getString(3));
		user.setEmail(cursor.getString(4));
		user.setGender(cursor.getString(5));
		user.setPicture(cursor.getString(6));
		user.setAccountType(cursor.getString(7));
		user.setDeviceId(cursor.getString(8));
		user.setAddress(cursor.getString(9));
		user.setVisible(cursor.getString(10));

		user.setCar(cursor.getString(11));
		user.setAge(cursor.getString(12));
		user.setPicture2(cursor.getString(13));
		user.setPicture3(cursor.getString(14));
		user.setFreeChats(cursor.getString(15));
		user.setShare(cursor.getString(16));
		user.setLogout(cursor.getInt(17));
		return user;
	}

	public User getUserByUserId(String UserId) {
		User user = null;

		// a missing id never matches a row
		if (UserId == null) {
			return user;
		}

		// user_id is bound as an argument rather than concatenated, and the limit "1" keeps only
		// the first match, since user_id is not unique.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_USER, allColumns,
				MySQLiteHelper.COLUMN_USER_ID + " = ?", new String[] { UserId },
				null, null, "1");
		try{
			if (cursor.moveToFirst()) {
				user = cursorToUser(cursor);
			}
		}finally {
			cursor.close();
		}
		return user;
	}

	public User getUser() {
		User user = null;

		// Returns the first row with logout 0 in no defined order, or null when there is none, for
		// example after emptyTable. A row whose logout is null never matches, because NULL = 0 is
		// not true.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_USER, allColumns,
				MySQLiteHelper.COLUMN_LOGOUT + " = 0",
				null, null, null, "1");
		try{
			if (cursor.moveToFirst()) {
				user = cursorToUser(cursor);
			}
		}finally {
			cursor.close();
		}

		return user;
	}
}
