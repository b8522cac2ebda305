/*
 * Tests the folder calls. discoverFolders finds folders by the kind of files they hold. listDirs
 * browses storage without leaving it. addFolder, updateFolder and removeFolder change the list
 * that listFolders returns and the tracker rows of each folder's files.
 */
package ru.brilaren.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File
import java.io.RandomAccessFile

@Suppress("UNCHECKED_CAST")
class FoldersTest : ModuleTest() {
    @Test
    fun discoverFoldersFindsMediaAndDocumentFolders() {
        // Each folder below gets three files. The folder under a hidden directory, Android/media
        // and Download are expected to be skipped. Misc has only one image, and it is not expected
        // either.
        listOf("a", "b", "c").forEach {
            file("DCIM/Camera/$it.png", png()); file("Music/$it.mp3", ByteArray(10))
            file("Pictures/.thumbs/$it.png", png()); file("Android/media/$it.png", png())
            file("Download/$it.bin", ByteArray(10))
        }
        file("Documents/a.pdf", pdf()); file("Documents/b.docx", ByteArray(10)); file("Documents/c.png", png())
        file("Misc/one.png", png())
        // A single file of 6L shl 20 = 6,291,456 bytes; Movies is still found as a video folder.
        RandomAccessFile(file("Movies/long.mp4", ByteArray(0)), "rw").use { it.setLength(6L shl 20) }
        startDevice()

        val found = (call("discoverFolders") as List<Map<String, Any>>).associateBy { it["rel"] }
        assertEquals(mapOf("DCIM/Camera" to "photo", "Music" to "audio", "Documents" to "doc", "Movies" to "video"),
            found.mapValues { it.value["kind"] })
        val camera = found["DCIM/Camera"]!!
        assertEquals(File(storage, "DCIM/Camera").path, camera["path"])
        assertEquals("Camera", camera["name"])
        // Counts come back as Doubles.
        assertEquals(3.0, camera["count"])
        // Two of Documents' three files are documents, the PDF and the DOCX; the PNG is not
        // counted.
        assertEquals(2.0, found["Documents"]!!["doc"])
    }

    @Test
    fun listDirsStaysInsideStorage() {
        listOf("DCIM/Camera", "Music", ".hidden", "Android/data").forEach { File(storage, it).mkdirs() }
        startDevice()

        val root = call("listDirs", null) as Map<String, Any?>
        // Hidden folders and Android/data are left out of the root listing.
        assertEquals(listOf("DCIM", "Music"), (root["dirs"] as List<Map<String, String>>).map { it["name"] })
        assertEquals(true, root["isRoot"])
        val dcim = call("listDirs", File(storage, "DCIM").path) as Map<String, Any?>
        assertEquals(listOf(File(storage, "DCIM/Camera").path), (dcim["dirs"] as List<Map<String, String>>).map { it["path"] })
        assertEquals(storage.path, dcim["parent"])
        assertEquals("DCIM", dcim["rel"])
        // A path outside storage ("/") and one that climbs above it both resolve to the storage
        // root.
        assertEquals(storage.path, (call("listDirs", "/") as Map<String, Any?>)["path"])
        assertEquals(storage.path, (call("listDirs", File(storage, "DCIM/../..").path) as Map<String, Any?>)["path"])
    }

    @Test
    fun addUpdateAndRemoveFolders() {
        val photo = file("DCIM/a.png", png())
        startDevice()
        val path = File(storage, "DCIM").path
        val id = call("addFolder", path, true, 0, true, false) as Double
        // Adding a path that is already a folder returns -1 and adds nothing, as single() below
        // checks.
        assertEquals(-1.0, call("addFolder", path, false, 0, false, false))

        val listed = { (call("listFolders") as List<Map<String, Any?>>) }
        assertEquals(mapOf("id" to id, "path" to path, "rel" to "DCIM", "name" to "DCIM", "recursive" to true,
            "keepDays" to 0, "wifiOnly" to true, "chargingOnly" to false, "enabled" to true, "exists" to true),
            listed().single() - "stats")
        call("updateFolder", id, false, 14, false, true, false)
        assertEquals(listOf(false, 14, false, true, false),
            listOf("recursive", "keepDays", "wifiOnly", "chargingOnly", "enabled").map { listed().single()[it] })

        // A file the tracker has seen but not uploaded counts as pending.
        Store.get(app).upsertSeen(photo.path, id.toLong(), photo.length(), photo.lastModified())
        assertEquals(1.0, (listed().single()["stats"] as Map<String, Double>)["pending"])
        call("removeFolder", id)
        assertEquals(listOf<Any>(), listed())
        // Removing a folder also deletes the tracker rows of its files.
        assertNull(Store.get(app).file(photo.path))
    }
}
