/*
 * Stores an audio app's data in SQLite: cached tracks keyed by server id, a saved playback queue,
 * and a single playback-position row. The track methods map LocalTrack objects to and from rows in
 * the tracks table. The queue methods map AudioTrackDto lists to ordered rows and back, and keep
 * the current index in state row id 1. saveCurrentPlaylist replaces the queue and the index
 * together, updateCurrentIndex changes only the index, and loadCurrentPlaylist reads both back.
 */
package com.elnono.popitka2

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AudioDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "dragonfly_audio.db"
        /**
         * Version 2 databases have all three tables; onUpgrade adds the queue and state tables
         * when it opens a version 1 database.
         */
        private const val DATABASE_VERSION = 2

        private const val TABLE_TRACKS = "cached_tracks"
        private const val TABLE_QUEUE = "playlist_queue"
        private const val TABLE_PLAYBACK_STATE = "playback_state"

        private const val COL_SERVER_ID = "server_id"
        private const val COL_TITLE = "title"
        private const val COL_ARTIST = "artist"
        private const val COL_FILE_PATH = "file_path"
        private const val COL_LOCAL_PATH = "local_path"
        private const val COL_DURATION = "duration_sec"
        private const val COL_IS_DOWNLOADED = "is_downloaded"

        private const val COL_ID = "id"
        private const val COL_SORT_ORDER = "sort_order"
        private const val COL_CURRENT_INDEX = "current_index"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE constraint on server_id is what makes the CONFLICT_REPLACE insert in
        // saveOrUpdateTrack replace an existing track instead of adding a duplicate.
        val createTracks = """
            CREATE TABLE $TABLE_TRACKS (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_SERVER_ID INTEGER UNIQUE,
                $COL_TITLE TEXT,
                $COL_ARTIST TEXT,
                $COL_FILE_PATH TEXT,
                $COL_LOCAL_PATH TEXT,
                $COL_DURATION INTEGER,
                $COL_IS_DOWNLOADED INTEGER DEFAULT 0
            )
        """.trimIndent()
        db.execSQL(createTracks)

        // The queue has no unique key, so the same server id can appear more than once; playback
        // order comes from sort_order, not from id.
        db.execSQL("""
            CREATE TABLE $TABLE_QUEUE (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_SERVER_ID INTEGER,
                $COL_TITLE TEXT,
                $COL_ARTIST TEXT,
                $COL_FILE_PATH TEXT,
                $COL_SORT_ORDER INTEGER
            )
        """.trimIndent())

        // id is a plain primary key, not autoincrement, because this class only ever writes row 1.
        db.execSQL("""
            CREATE TABLE $TABLE_PLAYBACK_STATE (
                $COL_ID INTEGER PRIMARY KEY,
                $COL_CURRENT_INDEX INTEGER DEFAULT 0
            )
        """.trimIndent())
    }

    /**
     * Only the version 1 to 2 step exists. IF NOT EXISTS keeps it from failing when the tables are
     * already there. The tracks table is not touched, so cached tracks survive the upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_QUEUE ($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COL_SERVER_ID INTEGER, $COL_TITLE TEXT, $COL_ARTIST TEXT, $COL_FILE_PATH TEXT, $COL_SORT_ORDER INTEGER)")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PLAYBACK_STATE ($COL_ID INTEGER PRIMARY KEY, $COL_CURRENT_INDEX INTEGER DEFAULT 0)")
        }
    }

    fun saveOrUpdateTrack(track: LocalTrack) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_SERVER_ID, track.serverId)
            put(COL_TITLE, track.title)
            put(COL_ARTIST, track.artist)
            put(COL_FILE_PATH, track.filePath)
            put(COL_LOCAL_PATH, track.localFilePath)
            put(COL_DURATION, track.durationSec)
            put(COL_IS_DOWNLOADED, if (track.isDownloaded) 1 else 0)
        }
        // On a server_id clash, REPLACE deletes the old row and inserts a new one. Every column
        // then comes from the given track, and the row gets a new id. Saving serverId 7 twice
        // leaves one row holding the second values.
        db.insertWithOnConflict(TABLE_TRACKS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getDownloadedTracks(): List<LocalTrack> {
        val trackList = mutableListOf<LocalTrack>()
        val db = readableDatabase
        // Only rows with is_downloaded = 1 are returned. There is no ORDER BY, so the list order
        // is whatever SQLite yields.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_TRACKS WHERE $COL_IS_DOWNLOADED = 1", null)
        cursor.use {
            while (it.moveToNext()) {
                trackList.add(
                    LocalTrack(
                        serverId = it.getInt(it.getColumnIndexOrThrow(COL_SERVER_ID)),
                        title = it.getString(it.getColumnIndexOrThrow(COL_TITLE)),
                        artist = it.getString(it.getColumnIndexOrThrow(COL_ARTIST)),
                        filePath = it.getString(it.getColumnIndexOrThrow(COL_FILE_PATH)),
                        localFilePath = it.getString(it.getColumnIndexOrThrow(COL_LOCAL_PATH)),
                        durationSec = it.getInt(it.getColumnIndexOrThrow(COL_DURATION)),
                        isDownloaded = it.getInt(it.getColumnIndexOrThrow(COL_IS_DOWNLOADED)) == 1
                    )
                )
            }
        }
        return trackList
    }

    fun getTrackByServerId(serverId: Int): LocalTrack? {
        val db = readableDatabase
        // Because server_id is unique, at most one row matches; the method returns null when none
        // does.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_TRACKS WHERE $COL_SERVER_ID = ?", arrayOf(serverId.toString()))
        cursor.use {
            if (it.moveToNext()) {
                return LocalTrack(
                    serverId = it.getInt(it.getColumnIndexOrThrow(COL_SERVER_ID)),
                    title = it.getString(it.getColumnIndexOrThrow(COL_TITLE)),
                    artist = it.getString(it.getColumnIndexOrThrow(COL_ARTIST)),
                    filePath = it.getString(it.getColumnIndexOrThrow(COL_FILE_PATH)),
                    localFilePath = it.getString(it.getColumnIndexOrThrow(COL_LOCAL_PATH)),
                    durationSec = it.getInt(it.getColumnIndexOrThrow(COL_DURATION)),
                    isDownloaded = it.getInt(it.getColumnIndexOrThrow(COL_IS_DOWNLOADED)) == 1
                )
            }
        }
        return null
    }

    fun deleteTrack(serverId: Int) {
        val db = writableDatabase
        // Removes only the database row; this method does nothing with any file at local_path.
        db.delete(TABLE_TRACKS, "$COL_SERVER_ID = ?", arrayOf(serverId.toString()))
    }

    // --- Функции сохранения и загрузки текущей очереди ---

    fun saveCurrentPlaylist(tracks: List<AudioTrackDto>, currentIndex: Int) {
        // The clear, the reinserts and the index write share one transaction. If any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so the previous queue
        // stays intact.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_QUEUE, null, null)
            for ((index, track) in tracks.withIndex()) {
                val values = ContentValues().apply {
                    put(COL_SERVER_ID, track.id)
                    put(COL_TITLE, track.title)
                    put(COL_ARTIST, track.artist)
                    put(COL_FILE_PATH, track.file_path)
                    // sort_order is the list position, 0 to n-1, which loadCurrentPlaylist sorts
                    // by to restore the original order.
                    put(COL_SORT_ORDER, index)
                }
                db.insert(TABLE_QUEUE, null, values)
            }
            val stateValues = ContentValues().apply {
                // Writing the fixed id 1 with REPLACE overwrites the single state row rather than
                // adding new ones.
                put(COL_ID, 1)
                put(COL_CURRENT_INDEX, currentIndex)
            }
            db.insertWithOnConflict(TABLE_PLAYBACK_STATE, null, stateValues, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rewrites state row 1 without touching the queue. The index is not checked against the queue
     * length.
     */
    fun updateCurrentIndex(currentIndex: Int) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_ID, 1)
            put(COL_CURRENT_INDEX, currentIndex)
        }
        db.insertWithOnConflict(TABLE_PLAYBACK_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun loadCurrentPlaylist(): Pair<List<AudioTrackDto>, Int> {
        val tracks = mutableListOf<AudioTrackDto>()
        val db = readableDatabase
        
        val queueCursor = db.rawQuery("SELECT * FROM $TABLE_QUEUE ORDER BY $COL_SORT_ORDER ASC", null)
        queueCursor.use {
            while (it.moveToNext()) {
                // The queue table stores only four fields, so the fifth constructor argument is
                // passed as null.
                tracks.add(
                    AudioTrackDto(
                        id = it.getInt(it.getColumnIndexOrThrow(COL_SERVER_ID)),
                        title = it.getString(it.getColumnIndexOrThrow(COL_TITLE)),
                        artist = it.getString(it.getColumnIndexOrThrow(COL_ARTIST)),
                        file_path = it.getString(it.getColumnIndexOrThrow(COL_FILE_PATH)),
                        null,
                    )
                )
            }
        }

        // Stays 0 when no state row exists, as in a fresh database. Otherwise the stored value is
        // returned unchanged, even if it is past the end of the queue.
        var currentIndex = 0
        val stateCursor = db.rawQuery("SELECT $COL_CURRENT_INDEX FROM $TABLE_PLAYBACK_STATE WHERE $COL_ID = 1", null)
        stateCursor.use {
            if (it.moveToNext()) {
                currentIndex = it.getInt(0)
            }
        }
        
        // For example, after saving [a, b, c] with index 2, this returns ([a, b, c], 2).
        return Pair(tracks, currentIndex)
    }
}
