/*
 * Keeps the local friend list in the table chat_friends, one row per friend with profile fields
 * stored as strings. removeFriend, addFriend and emptyTable use the database field and need open()
 * first; IsMyFriend and getAllFriends take a readable handle from MySQLiteHelper and do not.
 */
package com.weldato.welovetraffic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FriendsDataSource {
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Same order as the positions read by cursorToUser: _id at 0 through car at 8.
     */
    private String[] allColumns = {"_id",
            "id_friend","avatar","gender","display_name","license_number","country","age","car"};

    public FriendsDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void emptyTable(){
    // "1" always matches, so every friend row is deleted.
    database.delete("chat_friends", "1", null);
    }

    public void removeFriend(String id){
        // Deletes every row with this id_friend, so duplicates go together.
        database.delete("chat_friends", "id_friend=?", new String[]{id});
    }

    /**
     * True when at least one row has this id_friend; getCount counts the matching rows, and the
     * ORDER BY does not change the result.
     */
    public boolean IsMyFriend(String id){
        boolean result = false;
        String selectQuery = "SELECT  * FROM chat_friends WHERE id_friend=? ORDER BY _id";
        Cursor c = dbHelper.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(id)});
        try {
            if(c.getCount() > 0) {
                result = true;
            }
            else
                result = false;
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Inserts one row without checking for an existing entry; IsMyFriend can be used first to
     * test.
     */
    public void addFriend(String id_friend,String avatar,String gender,String display_name,String license_number,String country,String age,String car) {
        ContentValues values = new ContentValues();
        values.put("id_friend", id_friend);
        values.put("avatar", avatar);
        values.put("gender", gender);
        values.put("display_name", display_name);
        values.put("license_number", license_number);
        values.put("country", country);
        values.put("age", age);
        values.put("car", car);
        database.insert("chat_friends", null,
                values);
    }

    /**
     * Maps column positions 0 to 8, in allColumns order, onto the FriendsDb setters.
     */
    private FriendsDb cursorToUser(Cursor cursor) {
        FriendsDb user = new FriendsDb();
        user.setId(cursor.getLong(0));
        user.setIdFriend(cursor.getString(1));
        user.setAvatar(cursor.getString(2));
        user.setGender(cursor.getString(3));
        user.setDisplayName(cursor.getString(4));
        user.setLicenseNumber(cursor.getString(5));
        user.setCountry(cursor.getString(6));
        user.setAge(cursor.getString(7));
        user.setCar(cursor.getString(8));
        return user;
    }

    /**
     * Returns all friends, most recently inserted first by descending _id, or an empty list.
     * Because the query is SELECT *, the indices 0 to 8 rely on the table's column order matching
     * allColumns.
     */
    public List<FriendsDb> getAllFriends() {
        List<FriendsDb> todos = new ArrayList<FriendsDb>();
        String selectQuery = "SELECT  * FROM chat_friends ORDER BY _id DESC";

        Cursor c = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);
        try {
            if (c.moveToFirst()) {
                do {
                    FriendsDb user = new FriendsDb();
                    user.setId(c.getLong(0));
                    user.setIdFriend(c.getString(1));
                    user.setAvatar(c.getString(2));
                    user.setGender(c.getString(3));
                    user.setDisplayName(c.getString(4));
                    user.setLicenseNumber(c.getString(5));
                    user.setCountry(c.getString(6));
                    user.setAge(c.getString(7));
                    user.setCar(c.getString(8));
                    todos.add(user);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return todos;
    }

    
}
