/*
 * Stores recently played books in one SQLite table, one row each with the book's name, book id and
 * category id. addRecentPlay deletes any row with the same name before inserting, so the new row
 * gets the largest autoincrement _id. Ordering by _id DESC therefore puts it first. Each write and
 * query method closes the database when it finishes, and getInstance builds a new helper on every
 * call.
 */
package com.velrelor.app.xwywuxtfc.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Recently played books, newest first. A book is keyed by its name: playing it again moves it to
 * the top. The three getters return lists in the same order, so index i describes one book.
 */
public class PlayHistory extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "playhistory.db";
    private static final int VERSION = 1;
    private static final String TABLE = "recent_play";
    private static final String NAME = "bookname";
    private static final String BOOK_ID = "bookid";
    private static final String CATE_ID = "cateid";

    private PlayHistory(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public static PlayHistory getInstance(Context context) {
        return new PlayHistory(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT, " + BOOK_ID + " TEXT, " + CATE_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so the play history does not survive a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addRecentPlay(String bookname, String bookid, String cateid) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are deleted by name only, so two books with the same name share one entry, and the
        // later call's ids win.
        db.delete(TABLE, NAME + " = ?", new String[]{bookname});
        ContentValues values = new ContentValues();
        values.put(NAME, bookname);
        values.put(BOOK_ID, bookid);
        values.put(CATE_ID, cateid);
        db.insert(TABLE, null, values);
        // Closing after every call means the next call reopens the database.
        close();
    }

    public void deleteRecentPlay(String bookname) {
        getWritableDatabase().delete(TABLE, NAME + " = ?", new String[]{bookname});
        close();
    }

    public ArrayList<String> getRecentPlay() {
        return query(NAME);
    }

    public ArrayList<String> getRecentPlayID() {
        return query(BOOK_ID);
    }

    public ArrayList<String> getRecentPlayCateID() {
        return query(CATE_ID);
    }

    private ArrayList<String> query(String column) {
        ArrayList<String> list = new ArrayList<>();
        // All three getters use the same order, so their lists line up index by index as long as
        // nothing writes between the calls.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{column},
                null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        close();
        return list;
    }
}
