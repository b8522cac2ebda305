/*
 * Holds the sync app's local SQLite state: the watched folders with their settings, one row per
 * file with its size, mtime, upload key and verification and local-deletion times, and a capped
 * activity log. Callers get one shared instance through get, and each method opens
 * SQLiteOpenHelper's readable or writable handle itself. A file row is recorded or reset by
 * upsertSeen. It then stays in pending until markVerified stamps it, and expired lists it once it
 * is verified, unpinned and older than a cutoff. markDeletedLocal, markBack and markRestored then
 * switch its local-deletion state.
 */
package ru.brilaren.sync

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class Store private constructor(c: Context) : SQLiteOpenHelper(c, "sync.db", null, 1) {
    companion object {
        @Volatile private var inst: Store? = null
        /**
         * Double-checked locking on the volatile field builds at most one instance. Using the
         * application context keeps the singleton from holding an Activity.
         */
        fun get(c: Context) = inst ?: synchronized(this) {
            inst ?: Store(c.applicationContext).also { inst = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // path is UNIQUE, and addFolder's CONFLICT_IGNORE depends on that to reject a second row
        // for the same directory.
        db.execSQL("""CREATE TABLE folders(
            id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE NOT NULL,
            recursive INTEGER NOT NULL DEFAULT 1, keep_days INTEGER NOT NULL DEFAULT 0,
            wifi_only INTEGER NOT NULL DEFAULT 1, charging_only INTEGER NOT NULL DEFAULT 0,
            enabled INTEGER NOT NULL DEFAULT 1, created_at INTEGER NOT NULL)""")
        // Rows are keyed by full path, and folder_id is not a foreign key, so removeFolder must
        // delete a folder's files itself.
        db.execSQL("""CREATE TABLE files(
            path TEXT PRIMARY KEY, folder_id INTEGER NOT NULL, size INTEGER NOT NULL, mtime INTEGER NOT NULL,
            md5 TEXT, s3_key TEXT, uploaded_at INTEGER, verified_at INTEGER, deleted_local_at INTEGER,
            pinned INTEGER NOT NULL DEFAULT 0, thumb INTEGER NOT NULL DEFAULT 0, error TEXT)""")
        db.execSQL("CREATE INDEX files_folder ON files(folder_id)")
        // The log table has no key; log() trims it after every insert.
        db.execSQL("CREATE TABLE log(ts INTEGER NOT NULL, msg TEXT NOT NULL)")
    }

    /**
     * Nothing runs on a version change, so the tables created above stay as they are under any
     * higher version number.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Flags are stored as 0/1 and read back as == 1, so any other stored value reads as false.
     */
    fun folders(): List<Folder> = readableDatabase.rawQuery(
        "SELECT id,path,recursive,keep_days,wifi_only,charging_only,enabled FROM folders ORDER BY path", null
    ).use { c -> buildList { while (c.moveToNext()) add(Folder(c.getLong(0), c.getString(1),
        c.getInt(2) == 1, c.getInt(3), c.getInt(4) == 1, c.getInt(5) == 1, c.getInt(6) == 1)) } }

    /**
     * Reads every folder and filters in memory; returns null when no row has this id.
     */
    fun folder(id: Long) = folders().find { it.id == id }

    fun addFolder(path: String, recursive: Boolean, keepDays: Int, wifiOnly: Boolean, chargingOnly: Boolean): Long {
        val v = ContentValues().apply {
            put("path", path); put("recursive", if (recursive) 1 else 0); put("keep_days", keepDays)
            put("wifi_only", if (wifiOnly) 1 else 0); put("charging_only", if (chargingOnly) 1 else 0)
            put("enabled", 1); put("created_at", System.currentTimeMillis())
        }
        // For a path that already exists, the insert is skipped, the existing row is left
        // unchanged, and -1 is returned instead of a row id.
        return writableDatabase.insertWithOnConflict("folders", null, v, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun updateFolder(id: Long, v: ContentValues) {
        writableDatabase.update("folders", v, "id=?", arrayOf(id.toString()))
    }

    /**
     * The two deletes run separately, without a transaction, so the folder row and its file rows
     * are removed in two steps.
     */
    fun removeFolder(id: Long) {
        writableDatabase.delete("folders", "id=?", arrayOf(id.toString()))
        writableDatabase.delete("files", "folder_id=?", arrayOf(id.toString()))
    }

    fun file(path: String): FileRow? = readableDatabase.rawQuery(
        "SELECT path,folder_id,size,mtime,md5,s3_key,verified_at,deleted_local_at,pinned FROM files WHERE path=?",
        arrayOf(path)
    ).use { if (it.moveToFirst()) it.row() else null }

    /**
     * Column indexes follow the SELECT lists in file, pending, expired and childRows, and those
     * lists must stay in this order. verified_at and deleted_local_at become null when the column
     * is NULL.
     */
    private fun Cursor.row() = FileRow(getString(0), getLong(1), getLong(2), getLong(3), getString(4),
        getString(5), if (isNull(6)) null else getLong(6), if (isNull(7)) null else getLong(7), getInt(8) == 1)

    fun upsertSeen(path: String, folderId: Long, size: Long, mtime: Long) {
        val v = ContentValues().apply {
            put("path", path); put("folder_id", folderId); put("size", size); put("mtime", mtime)
            // Clearing the checksum, timestamps and error puts the file back into pending. s3_key,
            // pinned and thumb are left untouched on update.
            putNull("md5"); putNull("uploaded_at"); putNull("verified_at"); putNull("deleted_local_at"); putNull("error")
        }
        val db = writableDatabase
        // Tries an update first and inserts only when no row matched the path.
        if (db.update("files", v, "path=?", arrayOf(path)) == 0) db.insert("files", null, v)
    }

    /**
     * Lists unverified files that are still present locally, newest mtime first.
     */
    fun pending(folderId: Long): List<FileRow> = readableDatabase.rawQuery(
        "SELECT path,folder_id,size,mtime,md5,s3_key,verified_at,deleted_local_at,pinned FROM files WHERE folder_id=? AND verified_at IS NULL AND deleted_local_at IS NULL ORDER BY mtime DESC",
        arrayOf(folderId.toString())
    ).use { c -> buildList { while (c.moveToNext()) add(c.row()) } }

    fun markVerified(path: String, md5: String, key: String) {
        val now = System.currentTimeMillis()
        writableDatabase.update("files", ContentValues().apply {
            // uploaded_at and verified_at get the same timestamp, and any earlier error is
            // cleared.
            put("md5", md5); put("s3_key", key); put("uploaded_at", now); put("verified_at", now); putNull("error")
        }, "path=?", arrayOf(path))
    }

    fun markError(path: String, err: String) {
        // Keeps at most the first 300 characters. verified_at is unchanged, so the file stays
        // pending.
        writableDatabase.update("files", ContentValues().apply { put("error", err.take(300)) }, "path=?", arrayOf(path))
    }

    fun markThumb(path: String) {
        writableDatabase.update("files", ContentValues().apply { put("thumb", 1) }, "path=?", arrayOf(path))
    }

    fun markBack(path: String) {
        writableDatabase.update("files", ContentValues().apply { putNull("deleted_local_at") }, "path=?", arrayOf(path))
    }

    fun markDeletedLocal(path: String) {
        writableDatabase.update("files", ContentValues().apply { put("deleted_local_at", System.currentTimeMillis()) }, "path=?", arrayOf(path))
    }

    /**
     * Files qualify only when they are verified, not yet deleted locally, unpinned, and have mtime
     * strictly below olderThan. With olderThan = 1000, a file with mtime 999 is listed and one
     * with 1000 is not.
     */
    fun expired(folderId: Long, olderThan: Long): List<FileRow> = readableDatabase.rawQuery(
        "SELECT path,folder_id,size,mtime,md5,s3_key,verified_at,deleted_local_at,pinned FROM files WHERE folder_id=? AND verified_at IS NOT NULL AND deleted_local_at IS NULL AND pinned=0 AND mtime<?",
        arrayOf(folderId.toString(), olderThan.toString())
    ).use { c -> buildList { while (c.moveToNext()) add(c.row()) } }

    /**
     * "pending" leaves out rows already deleted locally. "errors" counts only rows that carry an
     * error and are still unverified.
     */
    fun stats(folderId: Long): Map<String, Long> = readableDatabase.rawQuery(
        """
        SELECT COUNT(*), COALESCE(SUM(size),0),
          SUM(CASE WHEN verified_at IS NOT NULL THEN 1 ELSE 0 END), COALESCE(SUM(CASE WHEN verified_at IS NOT NULL THEN size END),0),
          SUM(CASE WHEN verified_at IS NULL AND deleted_local_at IS NULL THEN 1 ELSE 0 END), COALESCE(SUM(CASE WHEN verified_at IS NULL AND deleted_local_at IS NULL THEN size END),0),
          SUM(CASE WHEN error IS NOT NULL AND verified_at IS NULL THEN 1 ELSE 0 END),
          SUM(CASE WHEN deleted_local_at IS NOT NULL THEN 1 ELSE 0 END), COALESCE(SUM(CASE WHEN deleted_local_at IS NOT NULL THEN size END),0)
        FROM files WHERE folder_id=?""", arrayOf(folderId.toString())
    ).use {
        // An aggregate query without GROUP BY yields exactly one row, even for a folder with no
        // files.
        it.moveToFirst()
        mapOf("files" to it.getLong(0), "bytes" to it.getLong(1), "synced" to it.getLong(2),
            "syncedBytes" to it.getLong(3), "pending" to it.getLong(4), "pendingBytes" to it.getLong(5),
            "errors" to it.getLong(6), "freed" to it.getLong(7), "freedBytes" to it.getLong(8))
    }

    /** Дочерние файлы каталога (только прямые дети), по имени файла. */
    fun childRows(dir: String): Map<String, FileRow> = readableDatabase.rawQuery(
        "SELECT path,folder_id,size,mtime,md5,s3_key,verified_at,deleted_local_at,pinned FROM files WHERE path >= ? AND path < ?",
        arrayOf("$dir/", "$dir" + "0")
    ).use { c ->
        val out = HashMap<String, FileRow>()
        // The range runs from "dir/" up to "dir0", and '0' sorts right after '/'. It therefore
        // takes every path under dir at any depth: for dir "/a", both "/a/x.jpg" and "/a/b/y.jpg"
        // fall inside.
        while (c.moveToNext()) {
            val r = c.row()
            // Strips dir and its trailing slash, so "/a/b/y.jpg" gives "b/y.jpg". That contains a
            // '/', so the row is skipped as not a direct child.
            val rel = r.path.substring(dir.length + 1)
            if ('/' !in rel) out[r.path.substringAfterLast('/')] = r
        }
        out
    }

    /**
     * A pinned row is left out of expired.
     */
    fun setPinned(path: String, pinned: Boolean) {
        writableDatabase.update("files", ContentValues().apply { put("pinned", if (pinned) 1 else 0) },
            "path=?", arrayOf(path))
    }

    /** Файл восстановлен из S3: отмечается проверенным и закреплённым. */
    fun markRestored(path: String, folderId: Long, size: Long, mtime: Long,
                     key: String, md5: String?) {
        // Uses the same update-then-insert pattern as upsertSeen. uploaded_at and thumb are not
        // written here.
        val now = System.currentTimeMillis()
        val v = ContentValues().apply {
            put("path", path); put("folder_id", folderId); put("size", size); put("mtime", mtime)
            put("s3_key", key)
            if (md5 != null) put("md5", md5) else putNull("md5")
            put("verified_at", now); putNull("deleted_local_at")
            put("pinned", 1); putNull("error")
        }
        val db = writableDatabase
        if (db.update("files", v, "path=?", arrayOf(path)) == 0) db.insert("files", null, v)
    }

    fun log(msg: String) {
        // Every message goes to logcat as well as to the table.
        Log.i("Space4free", msg)
        val db = writableDatabase
        db.insert("log", null, ContentValues().apply { put("ts", System.currentTimeMillis()); put("msg", msg) })
        // Keeps the 500 newest rows by ts, plus any rows tied with the 500th timestamp. With fewer
        // than 500 rows, the subquery gives NULL and nothing is deleted.
        db.execSQL("DELETE FROM log WHERE ts < (SELECT ts FROM log ORDER BY ts DESC LIMIT 1 OFFSET 499)")
    }

    /**
     * ts is returned as a Double, and limit is bound as a string parameter.
     */
    fun logs(limit: Int = 200): List<Map<String, Any>> = readableDatabase.rawQuery(
        "SELECT ts,msg FROM log ORDER BY ts DESC LIMIT ?", arrayOf(limit.toString())
    ).use { c -> buildList { while (c.moveToNext()) add(mapOf("ts" to c.getLong(0).toDouble(), "msg" to c.getString(1))) } }
}
