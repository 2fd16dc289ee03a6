/*
 * HasChat and CanChat query through their own readable handle from MySQLiteHelper, so they work
 * without open(); emptyTable, like addFreeChat and getFreeChat, needs it.
 */
package com.weldato.welovetraffic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Local record of user pairs allowed to chat for free. addFreeChat and getFreeChat use the database
 * field and need open() first.
 */
public class FreeChatsDataSource {
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Order matters: cursorToFreeChat reads _id, user1 and user2 at positions 0, 1 and 2.
     */
    private String[] allColumns = {"_id",
            "user1","user2"};

    public FreeChatsDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void emptyTable(){
    database.delete("free_chats", "1", null);
    }

    /**
     * Matches only the exact ordered pair: a row stored as (a, b) is found by HasChat(a, b) but
     * not by HasChat(b, a). The early return inside try still runs finally, so the cursor is
     * closed on both paths.
     */
    public boolean HasChat(String user1,String user2) {
        boolean result = false;
        String selectQuery = "SELECT  * FROM free_chats WHERE free_chats.user1 = ? AND free_chats.user2 = ? ";
        Cursor c = dbHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{String.valueOf(user1), String.valueOf(user2)});
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            else
            {
                result = true;
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * True when user appears in either column of any row, whoever the partner is.
     */
    public boolean CanChat(String user) {
        boolean result = false;
        String selectQuery = "SELECT  * FROM free_chats WHERE free_chats.user1 = ? OR free_chats.user2 = ? ";
        Cursor c = dbHelper.getReadableDatabase().rawQuery(selectQuery,
                new String[]{String.valueOf(user), String.valueOf(user)});
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            else
            {
                result = true;
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Inserts the pair and reads the new row back by its generated _id; no check for an existing
     * pair is made here, and HasChat can be used first.
     */
    public FreeChats addFreeChat(String user1, String user2) {
        ContentValues values = new ContentValues();
        values.put("user1", user1);
        values.put("user2", user2);

        long insertId = database.insert("free_chats", null,
                values);
        Cursor cursor = database.query("free_chats",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        FreeChats newFreeChat = null;
        try {
            cursor.moveToFirst();
            newFreeChat = cursorToFreeChat(cursor);
        } finally {
            cursor.close();
        }
        return newFreeChat;
    }

    private FreeChats cursorToFreeChat(Cursor cursor) {
        FreeChats freeChat = new FreeChats();
        freeChat.setId(cursor.getLong(0));
        freeChat.setUser1(cursor.getString(1));
        freeChat.setUser2(cursor.getString(2));
        return freeChat;
    }

    public FreeChats getFreeChat() {
        Cursor cursor = database.query("free_chats",
                allColumns, null, null, null, null, "1");
        FreeChats freeChat = null;
        try {
            if (cursor.moveToFirst()) {
                freeChat = cursorToFreeChat(cursor);
            }
        } finally {
            cursor.close();
        }
        return freeChat;
    }

    
}
