/*
 * Stores chat messages in the SQLite table chat_history and reads them back as ChatHistory
 * objects, one row per message keyed by _id and grouped by the other party in id_destinatar.
 * open() must be called before the insert, update and delete methods, since they use the database
 * field it sets; the list queries take their own readable handle from the helper. Flags such as
 * sent, opened and citit are stored as the strings "0" and "1". Conversation lists pair a
 * per-partner query with GetLastMessage, which runs one extra query for each returned row.
 */
package com.weldato.welovetraffic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryDataSource {
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Projection used only when reading back an inserted row; cursorToChat reads by position in
     * this array, so reordering it changes which setter gets which column.
     */
    private String[] allColumns = {"_id",
            "id_destinatar","mesaj","de_la","picture",
            "downloaded","dataadd","citit","sent","opened","country","gender","car","age"};

    public ChatHistoryDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void emptyTable(){
    // "1" always matches, so every message is deleted.
    database.delete("chat_history", "1", null);
    }

    /**
     * Writes the downloaded value on the single row whose _id equals id and returns the number of
     * rows changed, 0 when no such row exists.
     */
    public int updatePhoto(Long id,String downloaded) {
    	ContentValues args = new ContentValues();
    	args.put("downloaded", downloaded);
    			return  database.update("chat_history", args, "_id='"
                + id+"'", null);
    }

    /**
     * Same pattern as updatePhoto, for the picture column.
     */
    public int updatePicture(Long id,String picture) {
    	ContentValues args = new ContentValues();
    	args.put("picture", picture);
    	return  database.update("chat_history", args, "_id='"
    			+ id+"'", null);
    }

    public void ClearChatHistory(String id){
    	// An empty id skips the delete; a null id throws NullPointerException at length().
    	if(id.length()>0) {
            database.delete("chat_history", "id_destinatar=?", new String[]{id});
    	}
    }

    /**
     * Marks as read every message in the conversation with id, because the filter is id_destinatar
     * and not _id; the return value is how many rows changed.
     */
    public int updateCitit(String id) {
        Log.d("WeLoveTrafficDb", "Facem update pe id: " + id);
    	ContentValues args = new ContentValues();
    	args.put("citit", "1");
    			return  database.update("chat_history", args, "id_destinatar=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Unlike updateCitit, the filter here is _id, so at most one message is marked opened.
     */
    public int updateOpened(String id) {
        Log.d("WeLoveTrafficDb", "Facem update pe id: " + id);
        ContentValues args = new ContentValues();
        args.put("opened", "1");
                return  database.update("chat_history", args, "_id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Sets sent to "1"; getAllUnsentChats looks for sent = '0', so this takes the row out of that
     * queue.
     */
    public int updateSent(Long id) {
        Log.d("WeLoveTrafficDb", "Facem update pe id: " + id);
        ContentValues args = new ContentValues();
        args.put("sent", "1");
                return  database.update("chat_history", args, "_id='"
                + id + "'", null);
    }

    /**
     * Sets sent back to "0", which brings the row within reach of getAllUnsentChats again when
     * de_la is 'me'.
     */
    public int updateNotSent(Long id) {
        Log.d("WeLoveTrafficDb", "Facem update pe id: " + id);
        ContentValues args = new ContentValues();
        args.put("sent", "0");
                return  database.update("chat_history", args, "_id='"
                + id + "'", null);
    }
    
    /**
     * Inserts one message marked sent "1" and opened "0", then reads the new row back by its
     * generated _id so the caller gets the stored values. The result is filled by cursorToChat, so
     * license_number, display_name and avatar are stored but not set on the returned object.
     */
    public ChatHistory addChat(String id_destinatar, String mesaj, String from,String picture,String downloaded,String data,String license_number,String display_name,String avatar,String country,String gender,String car, String age) {
        ContentValues values = new ContentValues();
        values.put("id_destinatar", id_destinatar);
        values.put("mesaj", mesaj);
        values.put("de_la", from);
        values.put("picture", picture);
        values.put("downloaded", downloaded);
        values.put("dataadd",data);
        values.put("license_number", license_number);
        values.put("display_name", display_name);
        values.put("avatar", avatar);
        values.put("sent", "1");
        values.put("opened", "0");
        values.put("country", country);
        values.put("gender", gender);
        values.put("car", car);
        values.put("age", age);
        long insertId = database.insert("chat_history", null,
                values);
        Cursor cursor = database.query("chat_history",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        ChatHistory newChat = null;
        try {
            // When insert fails it returns -1, no row matches, and moveToFirst returns false
            // before cursorToChat reads the empty cursor.
            cursor.moveToFirst();
            newChat = cursorToChat(cursor);
        } finally {
            cursor.close();
        }
        return newChat;
    }

    /**
     * Maps by the positions of allColumns: 0 (_id) through 8 (sent), then 10 (country); position 9
     * (opened) and positions 11 to 13 are not copied.
     */
    private ChatHistory cursorToChat(Cursor cursor) {
        ChatHistory chat = new ChatHistory();
        chat.setId(cursor.getLong(0));
        chat.setIdDestinatar(cursor.getString(1));
        chat.setMesaj(cursor.getString(2));
        chat.setFrom(cursor.getString(3));
        chat.setPicture(cursor.getString(4));
        chat.setDownloaded(cursor.getString(5));
        chat.setData(cursor.getString(6));
        chat.setCitit(cursor.getString(7));
        chat.setSent(cursor.getString(8));
        chat.setCountry(cursor.getString(10));
        return chat;
    }
    
    /**
     * Returns every message with this id_destinatar in ascending _id order, or an empty list when
     * there are none.
     */
    public List<ChatHistory> getAllChatsByDestinatar(String id_destinatar) {
        List<ChatHistory> todos = new ArrayList<ChatHistory>();
        
    	// This local handle shadows the field, so the method works even if open() was never
    	// called.
    	SQLiteDatabase database;
        database = dbHelper.getReadableDatabase();
        // SELECT * returns the table's own column order, so the indices below follow the table
        // definition rather than allColumns; sent is read from 11 and opened from 12 here, not
        // from 8 and 9.
        String selectQuery = "SELECT  * FROM chat_history WHERE chat_history.id_destinatar = ? ORDER BY _id";
    	Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(id_destinatar)});
        try {
        if (c.moveToFirst()) {
            do {   
                ChatHistory td = new ChatHistory();
                td.setId(c.getLong(0));
                td.setIdDestinatar(c.getString(1));
                td.setMesaj(c.getString(2));
                td.setFrom(c.getString(3));
                td.setPicture(c.getString(4));
                td.setDownloaded(c.getString(5));
                td.setData(c.getString(6));
                td.setCitit(c.getString(7));
                td.setSent(c.getString(11));
                td.setOpened(c.getString(12));
                td.setCountry(c.getString(13));
                td.setGender(c.getString(14));
                td.setCar(c.getString(15));
                td.setAge(c.getString(16));
                todos.add(td);
            } while (c.moveToNext());
        }     
        } finally {
            c.close();
        }
        return todos;
    }

    /**
     * Despite the list type, LIMIT 1 makes it hold at most one message: the lowest-_id row with
     * sent '0' and de_la 'me'. The same row keeps coming back until its sent flag changes, for
     * example through updateSent.
     */
    public List<ChatHistory> getAllUnsentChats() {
        List<ChatHistory> todos = new ArrayList<ChatHistory>();

        SQLiteDatabase database;
        database = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM chat_history WHERE chat_history.sent = '0' AND chat_history.de_la = 'me' ORDER BY _id  LIMIT 1 ";
        Cursor c = database.rawQuery(selectQuery, null);
        try {
            if (c.moveToFirst()) {
                do {
                    ChatHistory td = new ChatHistory();
                    td.setId(c.getLong(0));
                    td.setIdDestinatar(c.getString(1));
                    td.setMesaj(c.getString(2));
                    td.setFrom(c.getString(3));
                    td.setPicture(c.getString(4));
                    td.setDownloaded(c.getString(5));
                    td.setData(c.getString(6));
                    td.setCitit(c.getString(7));
                    td.setSent(c.getString(11));
                    td.setOpened(c.getString(12));
                    td.setCountry(c.getString(13));
                    td.setGender(c.getString(14));
                    td.setCar(c.getString(15));
                    td.setAge(c.getString(16));
                    todos.add(td);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return todos;
    }

    /**
     * Builds the conversation list: rows are grouped by id_destinatar, a group is kept when its
     * dataadd equals the group's MAX(dataadd), and groups are ordered newest first.
     */
    public List<ChatHistory> getAllHistoryChat() {
        List<ChatHistory> todos = new ArrayList<ChatHistory>();
    	// Explicit column list, so indices differ from the SELECT * methods: license_number is 8,
    	// country 11, age 14.
    	String selectQuery = "SELECT  _id,id_destinatar,mesaj,de_la,picture,downloaded,dataadd,citit,license_number,display_name,avatar,country,gender,car,age FROM chat_history GROUP BY id_destinatar HAVING dataadd = MAX(dataadd) ORDER by dataadd DESC ";

    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor c = null;
    	try {
    		c = db.rawQuery(selectQuery, null);
    		if (c.moveToFirst()) {
    			do {
                    ChatHistory td = new ChatHistory();
                    td.setId(c.getLong(0));
                    td.setIdDestinatar(c.getString(1));
                    // The mesaj column of the grouped row is not used; the text comes from a
                    // separate GetLastMessage query for the same partner.
                    td.setMesaj(GetLastMessage(c.getString(1)));
                    td.setFrom(c.getString(3));
                    td.setPicture(c.getString(4));
                    td.setDownloaded(c.getString(5));
                    td.setData(c.getString(6));
                    td.setCitit(c.getString(7));
                    td.setLicenseNumber(c.getString(8));
                    td.setDisplayName(c.getString(9));
                    td.setAvatar(c.getString(10));
                    td.setCountry(c.getString(11));
                    td.setGender(c.getString(12));
                    td.setCar(c.getString(13));
                    td.setAge(c.getString(14));
                    todos.add(td);
    			} while (c.moveToNext());
    		}
    	} finally {
    		if (c != null)
    			c.close();
    	}

        return todos;
    }

    /**
     * Returns every message newest first, but each item's text is replaced by the latest message
     * for its id_destinatar, so all items of one conversation carry the same mesaj.
     */
    public List<ChatHistory> getAllChats() {
        List<ChatHistory> todos = new ArrayList<ChatHistory>();
        String selectQuery = "SELECT  _id,id_destinatar,mesaj,de_la,picture,downloaded,dataadd,citit,license_number,display_name,avatar,country,gender,car,age FROM chat_history ORDER by dataadd DESC ";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    ChatHistory td = new ChatHistory();
                    td.setId(c.getLong(0));
                    td.setIdDestinatar(c.getString(1));
                    td.setMesaj(GetLastMessage(c.getString(1)));
                    td.setFrom(c.getString(3));
                    td.setPicture(c.getString(4));
                    td.setDownloaded(c.getString(5));
                    td.setData(c.getString(6));
                    td.setCitit(c.getString(7));
                    td.setLicenseNumber(c.getString(8));
                    td.setDisplayName(c.getString(9));
                    td.setAvatar(c.getString(10));
                    td.setCountry(c.getString(11));
                    td.setGender(c.getString(12));
                    td.setCar(c.getString(13));
                    td.setAge(c.getString(14));

                    todos.add(td);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        return todos;
    }

    /**
     * Returns the mesaj of the row with the greatest dataadd for this partner, or "" when the
     * partner has no messages; with LIMIT 1 the loop runs at most once.
     */
    private String GetLastMessage(String IdDestinatar){
        String message = "";

        String selectQuery = "SELECT  mesaj FROM chat_history WHERE id_destinatar=? ORDER by dataadd DESC LIMIT 1";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, new String[]{String.valueOf(IdDestinatar)});
            if (c.moveToFirst()) {
                do {
                    message = c.getString(0);

                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        return message;
    }

    
    /**
     * Lists each distinct id_destinatar once, in no set order, since the query has no ORDER BY.
     */
    public List<String> getDestinatari() {
        List<String> todos = new ArrayList<String>();
    	String selectQuery = "SELECT  distinct(id_destinatar) FROM chat_history";
        Cursor c = dbHelper.getReadableDatabase().rawQuery(selectQuery, null);
        try {
        if (c.moveToFirst()) {
            do {   
            	todos.add(c.getString(0));
            } while (c.moveToNext());
        }   
        } finally {
            c.close();
        }
        return todos;
    }
}
