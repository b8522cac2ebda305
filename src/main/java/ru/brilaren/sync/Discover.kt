/*
 * Finds folders that hold media or documents, and lists the subdirectories of a storage path.
 * `folders` makes one MediaStore query, sums counts and bytes per relative path by file kind, then
 * filters and ranks the folders and maps each to a map with its dominant kind. `dirs` stays inside
 * external storage and falls back to its root.
 */
package ru.brilaren.sync

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object Discover {
    /**
     * Lowercase extensions that make a file count as a document.
     */
    private val DOC_EXT = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt", "epub", "fb2", "djvu")

    /** Найти «смысловые» папки: те, где собраны медиа/документы. */
    fun folders(c: Context): List<Map<String, Any>> {
        // Running totals for one relative path: kept files, their bytes, and a count per kind.
        class Agg {
            var count = 0L; var bytes = 0L
            var photo = 0L; var video = 0L; var audio = 0L; var doc = 0L
        }

        val root = Environment.getExternalStorageDirectory().absolutePath
        val agg = HashMap<String, Agg>()
        val uri = MediaStore.Files.getContentUri("external")
        val proj = arrayOf(
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
        )
        // Only rows with a positive size are read; a null cursor leaves the result empty.
        c.contentResolver.query(uri, proj, "${MediaStore.Files.FileColumns.SIZE} > 0", null, null)?.use { cur ->
            while (cur.moveToNext()) {
                val rp = cur.getString(0) ?: continue
                // Skips Android/ trees and any path with a hidden segment, such as
                // DCIM/.thumbnails/.
                if (rp.startsWith("Android/")) continue
                if (rp.split('/').any { it.startsWith(".") }) continue
                val mt = cur.getInt(1)
                val size = cur.getLong(2)
                val name = cur.getString(3) ?: ""
                // The extension is the text after the last dot, or empty when there is none, so
                // report.PDF counts and README does not.
                val isDoc = name.substringAfterLast('.', "").lowercase() in DOC_EXT
                // Files without a media type are counted only when they look like documents
                if (mt == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE && !isDoc) continue
                // RELATIVE_PATH ends in a slash; trimming makes DCIM/Camera/ the key DCIM/Camera.
                val rel = rp.trimEnd('/')
                val a = agg.getOrPut(rel) { Agg() }
                a.count++; a.bytes += size
                // A file of another media type adds only to count and bytes unless its extension
                // marks it as a document.
                when (mt) {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> a.photo++
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> a.audio++
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> a.video++
                    else -> if (isDoc) a.doc++
                }
            }
        }
        // Keeps folders with at least 3 files or over 5 MiB (two 6 MiB files pass), then the 80
        // largest; the empty key drops files at the storage root.
        return agg.entries
            .filter { it.key.isNotEmpty() && (it.value.count >= 3 || it.value.bytes > 5L * 1024 * 1024) }
            .sortedByDescending { it.value.bytes }
            .take(80)
            .map { (rel, a) ->
                val kind = listOf("photo" to a.photo, "video" to a.video, "audio" to a.audio, "doc" to a.doc)
                    .maxByOrNull { it.second }!!.first
                // maxByOrNull keeps the first maximum, so ties go to photo, then video, audio,
                // doc.
                mapOf(
                    "path" to "$root/$rel", "rel" to rel,
                    "name" to rel.substringAfterLast('/'),
                    "kind" to kind, "count" to a.count.toDouble(), "bytes" to a.bytes.toDouble(),
                    "photo" to a.photo.toDouble(), "video" to a.video.toDouble(),
                    "audio" to a.audio.toDouble(), "doc" to a.doc.toDouble(),
                )
            }
    }

    /** Вложенные каталоги папки path (по умолчанию — корень хранилища). */
    fun dirs(path: String?): Map<String, Any?> {
        val root = Environment.getExternalStorageDirectory()
        // The trailing slash stops /storage/emulated/0x from matching root /storage/emulated/0;
        // null or outside paths fall back to root.
        val cur = path?.let { File(it) }?.takeIf { it.isDirectory && (it.canonicalPath + "/").startsWith(root.canonicalPath + "/") }
            ?: root
        // A null listFiles result yields no children.
        val kids = (cur.listFiles() ?: emptyArray())
            .filter { it.isDirectory && !it.name.startsWith(".") && !(cur == root && it.name == "Android") }
            .sortedBy { it.name.lowercase() }
            .map { mapOf("name" to it.name, "path" to it.absolutePath) }
        val rel = cur.absolutePath.removePrefix(root.absolutePath).trimStart('/')
        // Empty at the root, where there is nowhere above.
        val parent = if (cur == root) "" else (cur.parentFile?.absolutePath ?: "")
        return mapOf(
            "path" to cur.absolutePath, "rel" to rel,
            "isRoot" to (cur == root), "parent" to parent, "dirs" to kids,
        )
    }
}
