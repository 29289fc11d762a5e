/*
 * Keeps bookmarks in one SQLite table in news.db. db() builds the helper on first use and again
 * whenever getContext returns a different object. Every write maps a Bookmark to columns through
 * values, and every read goes through query, which orders by rowid. synced is 0 for the rows that
 * getUnsyncedBookmarks returns and 1 after setBookmarkSynced.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.NewsApplication;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local bookmark store, one table in the app's database. With sync true a change goes to the
 * server as well; the bookmark sync itself passes false.
 */
public class DbUtil {

    private static final String TABLE = "bookmarks";

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private static SQLiteDatabase db() {
        Context context = NewsApplication.getContext();
        // A new Application object, as Robolectric makes for each test, gets its own helper rather
        // than one tied to the old context.
        if (helper == null || helperContext != context) {
            helperContext = context;
            helper = new SQLiteOpenHelper(context, "news.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Runs only when news.db has no table yet. id is the primary key, so there is
                    // one row per id, and synced defaults to 0.
                    db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT, content_type TEXT,"
                            + " preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private static ContentValues values(Bookmark b) {
        ContentValues values = new ContentValues();
        values.put("id", b.id);
        values.put("title", b.title);
        values.put("date", b.date);
        values.put("content_type", b.contentType);
        values.put("preview_url", b.previewUrl);
        values.put("media_url", b.mediaUrl);
        values.put("synced", b.synced ? 1 : 0);
        return values;
    }

    private static List<Bookmark> query(String selection, String... args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        try (Cursor c = db().query(TABLE, null, selection, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                Bookmark b = new Bookmark();
                b.id = c.getString(c.getColumnIndexOrThrow("id"));
                b.title = c.getString(c.getColumnIndexOrThrow("title"));
                b.date = c.getString(c.getColumnIndexOrThrow("date"));
                b.contentType = c.getString(c.getColumnIndexOrThrow("content_type"));
                b.previewUrl = c.getString(c.getColumnIndexOrThrow("preview_url"));
                b.mediaUrl = c.getString(c.getColumnIndexOrThrow("media_url"));
                // Any stored value other than 1 reads as unsynced.
                b.synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1;
                bookmarks.add(b);
            }
        }
        return bookmarks;
    }

    /**
     * With sync the bookmark is stored unsynced and sent to the server, which marks it synced.
     */
    public static void saveBookmark(Bookmark b, boolean sync) {
        ContentValues values = values(b);
        // Only the stored row is forced to unsynced; b.synced itself is left as it was.
        if (sync) values.put("synced", 0);
        // REPLACE deletes a row with the same id before inserting. The bookmark gets a new rowid
        // and moves to the end of getBookmarks.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Runs after the row is written, so the bookmark is kept locally, unsynced, whatever the
        // server call does.
        if (sync) APIService.addBookmark(b, null);
    }

    public static void updateBookmark(Bookmark b) {
        // Overwrites every column of an existing row, synced included. An id not in the table
        // changes nothing.
        db().update(TABLE, values(b), "id = ?", new String[]{b.id});
    }

    public static void deleteBookmark(Bookmark b, boolean sync) {
        // The row is removed locally first, before the server call and regardless of its outcome.
        db().delete(TABLE, "id = ?", new String[]{b.id});
        if (sync) APIService.removeBookmark(b);
    }

    public static boolean isBookmarked(String id) {
        return !query("id = ?", id).isEmpty();
    }

    public static List<Bookmark> getBookmarks() {
        return query(null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        return query("synced = 0");
    }

    /**
     * Touches only synced, so other columns edited meanwhile are kept.
     */
    public static void setBookmarkSynced(Bookmark b) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        db().update(TABLE, values, "id = ?", new String[]{b.id});
    }
}
