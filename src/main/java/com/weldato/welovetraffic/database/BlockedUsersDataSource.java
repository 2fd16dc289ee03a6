/*
 * Keeps the local list of blocked user identifiers in the SQLite table blocked_users, reached
 * through MySQLiteHelper. open() must run before emptyTable, DeleteFriend and addUser, since they
 * use the database field it sets; ExistsBlockedUser takes its own readable handle from the helper
 * instead.
 */
package com.weldato.welovetraffic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class BlockedUsersDataSource {

    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private String[] allColumns = {"_id",
            "id_friend"};

    public BlockedUsersDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void emptyTable(){
        // The where clause "1" is always true, so every row is removed.
        database.delete("blocked_users", "1", null);
    }

    public void DeleteFriend(String id){
        // Removes every row whose id_friend equals id, so duplicate entries all go together.
        database.delete("blocked_users", "id_friend=?", new String[]{id});
    }


    public void addUser(String id_friend) {
        ContentValues values = new ContentValues();
        values.put("id_friend", id_friend);
        database.insert("blocked_users", null,
                values);
    }

    private BlockedUsers cursorToUser(Cursor cursor) {
        BlockedUsers user = new BlockedUsers();
        user.setId(cursor.getLong(0));
        user.setIdFriend(cursor.getString(1));
        return user;
    }

    /**
     * Returns true if at least one row has this id_friend; the loop only sets the flag, so the
     * number of matching rows does not matter. The cursor is closed in finally even when the query
     * throws.
     */
    public Boolean ExistsBlockedUser(String IdFriend) {
        Boolean exists = false;
        String selectQuery = "SELECT  _id FROM blocked_users WHERE id_friend=?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, new String[]{String.valueOf(IdFriend)});
            if (c.moveToFirst()) {
                do {
                    exists = true;
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        return exists;
    }
}
