/*
 * Keeps one SQLite row per chunk, found by url and chunk id, holding the chunk's range and the
 * bytes written so far. A download inserts rows when it splits a file, updates the finished count
 * as it goes, reads the rows back to resume, and deletes them all once the file is complete. Every
 * method is synchronized on its own instance only.
 */
package com.pridefen.multidownload.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridefen.multidownload.entitis.FileChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Each download chunk's progress, kept so a stopped download resumes.
 */
public class ChunkStorage extends SQLiteOpenHelper {
    private static final String TABLE = "chunks";

    public ChunkStorage(Context context) {
        super(context, "multidownload.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is only a row key; chunks are found by url and chunk_id together.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, chunk_id INTEGER,"
                + " url TEXT, start_pos INTEGER, end_pos INTEGER, finished INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<FileChunk> getChunks(String url) {
        List<FileChunk> chunks = new ArrayList<FileChunk>();
        // A null column list selects every column in table order, and the index reads below depend
        // on it: 1 is chunk_id, 3 start_pos, 4 end_pos and 5 finished.
        Cursor cursor = getReadableDatabase().query(TABLE, null, "url = ?", new String[] { url }, null, null, "chunk_id");
        while (cursor.moveToNext()) {
            // The url comes from the argument and not from column 2, since the query already
            // matched it.
            FileChunk chunk = new FileChunk(cursor.getInt(1), url, cursor.getLong(3), cursor.getLong(4));
            chunk.finished = cursor.getLong(5);
            chunks.add(chunk);
        }
        cursor.close();
        return chunks;
    }

    /**
     * No existing row is checked for, so inserting the same chunk twice stores two rows.
     */
    public synchronized void insertChunk(FileChunk chunk) {
        ContentValues values = new ContentValues();
        values.put("chunk_id", chunk.id);
        values.put("url", chunk.url);
        values.put("start_pos", chunk.start);
        values.put("end_pos", chunk.end);
        values.put("finished", chunk.finished);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized void update(FileChunk chunk) {
        ContentValues values = new ContentValues();
        values.put("finished", chunk.finished);
        // Only finished changes; the range set at insert stays as it was. A chunk with no row
        // updates nothing.
        getWritableDatabase().update(TABLE, values, "url = ? AND chunk_id = ?",
                new String[] { chunk.url, String.valueOf(chunk.id) });
    }

    /** Removes all chunks of the url. */
    public synchronized void delete(String url) {
        getWritableDatabase().delete(TABLE, "url = ?", new String[] { url });
    }
}
