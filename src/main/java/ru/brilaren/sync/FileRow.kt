/*
 * Holds one file record: path, folder id, size, mtime, optional hash, key and timestamps, and a
 * pin flag.
 */
package ru.brilaren.sync

class FileRow(
    val path: String, val folderId: Long, val size: Long, val mtime: Long,
    val md5: String?, val s3Key: String?,
    val verifiedAt: Long?, val deletedLocalAt: Long?, val pinned: Boolean,
)
