/*
 * Keeps download records in a SQLite database behind one process-wide instance whose public
 * methods are all synchronized. The name table keeps insertion order, and re-adding a name moves
 * it to the newest place. The audio table holds one row per audio id and assigns a local book
 * number that every row with the same book name shares. getDownAudio turns those rows back into
 * MusicInfo objects marked as local.
 */
package com.velrelor.app.xwywuxtfc.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrelor.app.xwywuxtfc.info.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录（SQLite）。
 * 表down_history：最近下载的音频名，供"是否已下载"判断（NetMoreFragment.isDown），
 * MainActivity启动时用MusicUtils.queryMusic(context, 3)的结果重建。
 * 表down_audio：每个下载完成的音频（id、名称、主播、书名、书的本地编号、文件路径），
 * 是MusicUtils.queryMusic(context, 3)读取的记录。
 */
public class DownHistory {

	private static final String DB_NAME = "downhistory.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_HISTORY = "down_history";
	private static final String TABLE_AUDIO = "down_audio";

	private static DownHistory sInstance;

	private final SQLiteOpenHelper helper;

	/**
	 * The helper opens the database lazily, on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private DownHistory(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (name TEXT PRIMARY KEY)");
				db.execSQL("CREATE TABLE " + TABLE_AUDIO + " (id INTEGER PRIMARY KEY, name TEXT, artist TEXT,"
						+ " album TEXT, album_id INTEGER, path TEXT)");
			}

			// With an empty upgrade step, raising DB_VERSION on its own leaves the existing tables
			// unchanged.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized DownHistory getInstance(Context context) {
		if (sInstance == null) {
			// Holds the application context rather than the caller's, because the instance lives
			// for the whole process.
			sInstance = new DownHistory(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * 最近下载的音频名，最新的在前
	 */
	public synchronized ArrayList<String> getRecentDown() {
		ArrayList<String> list = new ArrayList<>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE_HISTORY, new String[] { "name" },
				null, null, null, null, "rowid DESC");
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized void addAudioName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// 已有同名记录时先删再插，使它排到最新
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_HISTORY, "name = ?", new String[] { name });
		db.insert(TABLE_HISTORY, null, values);
	}

	public synchronized void deleteHistoryData() {
		helper.getWritableDatabase().delete(TABLE_HISTORY, null, null);
	}

	/**
	 * 记录一个下载完成的音频。同一书名的音频共用一个本地书编号（album_id，从1起），
	 * 同一id再次下载时覆盖旧记录。
	 */
	public synchronized void addDownAudio(long id, String name, String artist, String album, String path) {
		// A null book name is stored as an empty string so the album = ? lookup can match it; in
		// SQL, NULL equals nothing.
		if (album == null) {
			album = "";
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		long albumId;
		// Any existing row of the same book supplies that book's number.
		Cursor cursor = db.rawQuery("SELECT album_id FROM " + TABLE_AUDIO + " WHERE album = ? LIMIT 1",
				new String[] { album });
		try {
			if (cursor.moveToFirst()) {
				albumId = cursor.getLong(0);
			} else {
				// A new book gets one more than the largest number so far. With books 1 and 2
				// stored, a third book gets 3; on an empty table IFNULL gives 0, so the first book
				// gets 1.
				albumId = 1 + DatabaseUtils.longForQuery(db,
						"SELECT IFNULL(MAX(album_id), 0) FROM " + TABLE_AUDIO, null);
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("artist", artist);
		values.put("album", album);
		values.put("album_id", albumId);
		values.put("path", path);
		// REPLACE removes the old row with the same id, so downloading an audio again can also
		// move it to another book.
		db.insertWithOnConflict(TABLE_AUDIO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 所有下载完成的音频记录，按书、再按id排序
	 */
	public synchronized List<MusicInfo> getDownAudio() {
		List<MusicInfo> list = new ArrayList<>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE_AUDIO,
				new String[] { "id", "name", "artist", "album", "album_id", "path" },
				null, null, null, null, "album_id, id");
		try {
			while (cursor.moveToNext()) {
				MusicInfo info = new MusicInfo();
				info.id = cursor.getLong(0);
				// The stored id fills both id and songId.
				info.songId = cursor.getLong(0);
				info.name = cursor.getString(1);
				info.setMusicName(info.name);
				info.artist = cursor.getString(2);
				info.albumName = cursor.getString(3);
				info.albumId = cursor.getInt(4);
				info.data = cursor.getString(5);
				info.islocal = true;
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
