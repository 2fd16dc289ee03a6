/*
 * Creates and migrates the app's local SQLite file, which holds five tables: the signed-in user,
 * chat history, friends, free chat pairs and blocked users. The string constants name the tables
 * and columns, and UserDataSource builds its queries from them. onCreate runs the five CREATE
 * TABLE IF NOT EXISTS statements and then adds any columns that HasColumn reports as absent. It
 * then creates the date index. onUpgrade only calls onCreate again, so a version change can add
 * tables, columns or indexes but never drops or alters existing ones.
 */
package com.weldato.welovetraffic.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Several names are shared between tables; COLUMN_ID "_id" is the autoincrement primary key of
	 * all five, and display_name, gender, avatar and country each appear in more than one table.
	 */
	public static final String TABLE_CHAT_HISTORY = "chat_history";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ID_DESTINATAR = "id_destinatar";
	public static final String COLUMN_MESAJ = "mesaj";
	public static final String COLUMN_FROM = "de_la";
	public static final String COLUMN_PICTURE = "picture";
	public static final String COLUMN_DOWNLOADED = "downloaded";
	public static final String COLUMN_DATAADD = "dataadd";
	public static final String COLUMN_CITIT = "citit";
	public static final String COLUMN_LICENSE_NUMBER = "license_number";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_ID_FRIEND = "id_friend";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_AVATAR = "avatar";
	public static final String COLUMN_SENT = "sent";
	public static final String COLUMN_OPENED = "opened";
	public static final String COLUMN_COUNTRY = "country";

	public static final String TABLE_FRIENDS = "chat_friends";

	public static final String TABLE_FREE_CHATS = "free_chats";
	public static final String COLUMN_USER1 = "user1";
	public static final String COLUMN_USER2 = "user2";

	public static final String TABLE_BLOCKED_USERS = "blocked_users";

	public static final String TABLE_USER = "user";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_ACCOUNT_TYPE = "account_type";
	public static final String COLUMN_DEVICE_ID = "device_id";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_VISIBLE = "visible";
	public static final String COLUMN_CAR = "car";
	public static final String COLUMN_AGE = "age";
	public static final String COLUMN_PICTURE2 = "picture2";
	public static final String COLUMN_PICTURE3 = "picture3";
	public static final String COLUMN_FREE_CHATS = "chats";
	public static final String COLUMN_SHARE = "share";
	public static final String COLUMN_LOGOUT = "logout";
	private static final String DATABASE_NAME = "welovetraffic.db";
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the file, and a higher value
	 * makes onUpgrade run on existing installs. Lowering it instead reaches onDowngrade, whose
	 * default implementation throws.
	 */
	private static final int DATABASE_VERSION = 23;

	/**
	 * Every user column except logout is text not null, so a row must carry all of them; logout is
	 * a nullable integer.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ "IF NOT EXISTS" + " " + TABLE_USER + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_USER_ID
			+ " text not null, " + COLUMN_LICENSE_NUMBER + " text not null, "
			+ COLUMN_DISPLAY_NAME + " text not null, " + COLUMN_EMAIL
			+ " text not null, " + COLUMN_GENDER + " text not null, "
			+ COLUMN_PICTURE + " text not null, " + COLUMN_ACCOUNT_TYPE
			+ " text not null, " + COLUMN_DEVICE_ID + " text not null, "

			+ COLUMN_ADDRESS + " text not null, " + COLUMN_VISIBLE
			+ " text not null, " + COLUMN_CAR + " text not null, "
			+ COLUMN_AGE + " text not null, " + COLUMN_PICTURE2
			+ " text not null, " + COLUMN_PICTURE3 + " text not null, "
			+ COLUMN_FREE_CHATS + " text not null, " + COLUMN_SHARE
			+ " text not null, " + COLUMN_LOGOUT + " integer"
			+ ");";

	/**
	 * picture and downloaded may be null; citit, avatar, sent, opened and country fall back to the
	 * text '0' when an insert omits them.
	 */
	private static final String DATABASE_CREATE2 = "create table "
			+ "IF NOT EXISTS" + " " + TABLE_CHAT_HISTORY + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_ID_DESTINATAR
			+ " text not null, " + COLUMN_MESAJ + " text not null, "
			+ COLUMN_FROM + " text not null, " + COLUMN_PICTURE + " text, "
			+ COLUMN_DOWNLOADED + " text, " + COLUMN_DATAADD + " text not null, "
			+ COLUMN_CITIT + " text DEFAULT \'0\', " + COLUMN_DISPLAY_NAME + " text not null, "
			+ COLUMN_LICENSE_NUMBER + " text not null, " + COLUMN_AVATAR
			+ " text DEFAULT \'0\', " + COLUMN_SENT + " text DEFAULT \'0\', "
			+ COLUMN_OPENED + " text DEFAULT \'0\', " + COLUMN_COUNTRY
			+ " text DEFAULT \'0\'" + ");";

	/**
	 * Age and car for friends are not declared here; onCreate adds them afterwards with ALTER
	 * TABLE when they are absent.
	 */
	private static final String DATABASE_CREATE3 = "create table "
			+ "IF NOT EXISTS" + " " + TABLE_FRIENDS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_ID_FRIEND
			+ " text not null, " + COLUMN_AVATAR + " text not null, "
			+ COLUMN_GENDER + " text not null, " + COLUMN_DISPLAY_NAME
			+ " text not null, " + COLUMN_LICENSE_NUMBER + " text not null, " + COLUMN_COUNTRY
			+ " text DEFAULT \'0\'" + ");";

	/**
	 * Each row pairs two user ids as text; nothing stops the same pair being stored twice.
	 */
	private static final String DATABASE_CREATE4 = "create table "
			+ "IF NOT EXISTS" + " " + TABLE_FREE_CHATS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_USER1
			+ " text not null, " + COLUMN_USER2 + " text not null" + ");";

	/**
	 * Only the blocked user's id is kept, with no link back to the friends table.
	 */
	private static final String DATABASE_CREATE5 = "create table "
			+ "IF NOT EXISTS" + " " + TABLE_BLOCKED_USERS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_ID_FRIEND
			+ " text not null" + ");";

	/**
	 * The constructor does not open the file; onCreate or onUpgrade run only when a caller first
	 * asks the helper for a database.
	 */
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The tables must exist before the steps below, because HasColumn selects from them and
		// would throw on a missing table.
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE2);
		database.execSQL(DATABASE_CREATE3);
		database.execSQL(DATABASE_CREATE4);
		database.execSQL(DATABASE_CREATE5);

		// Columns added this way come after the ones declared in the create statements, so any
		// reader that goes by column position sees them last. An upgrade adds only missing ones.
		if (!HasColumn(database, TABLE_FRIENDS, COLUMN_AGE))
			database.execSQL("ALTER TABLE "
					+ TABLE_FRIENDS
					+ " ADD COLUMN "
					+ COLUMN_AGE
					+ " text DEFAULT \'0\'");
		if (!HasColumn(database, TABLE_FRIENDS, COLUMN_CAR))
			database.execSQL("ALTER TABLE "
					+ TABLE_FRIENDS
					+ " ADD COLUMN "
					+ COLUMN_CAR
					+ " text DEFAULT \'0\'");

		// Chat history gets gender, car and age the same way, each defaulting to '0' for rows
		// already stored.
		if (!HasColumn(database, TABLE_CHAT_HISTORY, COLUMN_GENDER))
			database.execSQL("ALTER TABLE "
					+ TABLE_CHAT_HISTORY
					+ " ADD COLUMN "
					+ COLUMN_GENDER
					+ " text DEFAULT \'0\'");
		if (!HasColumn(database, TABLE_CHAT_HISTORY, COLUMN_CAR))
			database.execSQL("ALTER TABLE "
					+ TABLE_CHAT_HISTORY
					+ " ADD COLUMN "
					+ COLUMN_CAR
					+ " text DEFAULT \'0\'");
		if (!HasColumn(database, TABLE_CHAT_HISTORY, COLUMN_AGE))
			database.execSQL("ALTER TABLE "
					+ TABLE_CHAT_HISTORY
					+ " ADD COLUMN "
					+ COLUMN_AGE
					+ " text DEFAULT \'0\'");

		// IF NOT EXISTS lets this run again on every upgrade without error; the ascending index
		// serves lookups and sorts on the message date.
		database.execSQL("CREATE INDEX IF NOT EXISTS `fk_data` ON `" + TABLE_CHAT_HISTORY + "` (`"
				+ COLUMN_DATAADD + "` ASC);");
	}

	//am recreat baza de date
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs the creation steps against the existing file; the CREATE TABLE statements use IF
		// NOT EXISTS, and columns and the index are added only where missing, so tables already
		// present and their rows are left as they are.
		onCreate(db);
	}

	/**
	 * Whether the table has the column already, as the tables of an earlier version may.
	 */
	private static boolean HasColumn(SQLiteDatabase database, String table, String column) {
		// LIMIT 0 returns no rows, but the cursor still lists the table's columns, so the check
		// reads the schema without reading data; getColumnIndex gives -1 when the name is absent.
		// The table name is concatenated into the SQL, so only the constants are passed in.
		Cursor cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		try {
			return cursor.getColumnIndex(column) != -1;
		} finally {
			// The cursor is closed even if getColumnIndex throws.
			cursor.close();
		}
	}
}
