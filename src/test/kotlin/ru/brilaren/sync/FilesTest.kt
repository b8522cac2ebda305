/*
 * Tests the calls that show a synced folder's files. browse merges files on the phone, objects in
 * the cloud and the rows in Store. objectUrl, localCopy, readText, the PDF calls and localThumb
 * serve a file's contents. restore, setPinned and openWith each act on one file. Most tests begin
 * with synced(), which stores the folder's id for the helpers.
 */
package ru.brilaren.sync

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class FilesTest : ModuleTest() {
    private val photo by lazy { png() }
    private var id = 0.0

    /** A synced folder: photo.png stays on the phone, notes.txt and two.pdf are freed after 30 days. */
    private fun synced() {
        file("Camera/photo.png", photo, daysAgo = 1)
        file("Camera/notes.txt", "Привет".toByteArray()); file("Camera/two.pdf", pdf()); file("Camera/sub/x.txt", "x".toByteArray())
        startDevice(); connect()
        // The arguments after the path are recursive, keepDays, wifiOnly and chargingOnly, so the
        // sub folder is included.
        id = call("addFolder", File(storage, "Camera").path, true, 30, false, false) as Double
        // All four files are uploaded; every file except the day-old photo.png (notes.txt, two.pdf
        // and sub/x.txt) is then removed from the phone.
        assertEquals("Загружено 4, освобождено 3 файлов (0 МБ)", sync())
    }

    private fun path(rel: String) = File(storage, "Camera/$rel").path
    private fun browse(sub: String = "") = map("browse", id, sub)
    private fun files(b: Map<String, Any?>) = (b["files"] as List<Map<String, Any?>>).associateBy { it["name"] as String }
    /**
     * The returned strings are file URIs, so their path is read directly.
     */
    private fun bytes(uri: String) = File(Uri.parse(uri).path!!).readBytes()

    @Test
    fun browseMergesPhoneCloudAndTracker() {
        synced()
        // An object under the device's prefix that has no file on the phone.
        cloud().putBytes(Config.rootPrefix(app) + "Camera/cloudonly.txt", "c".toByteArray(), "text/plain")
        // Created after the sync, so it is not yet uploaded and shows as pending.
        file("Camera/new.txt", "n".toByteArray(), daysAgo = 0)

        val b = browse()
        assertEquals(listOf(mapOf("name" to "sub", "sub" to "sub")), b["dirs"])
        val f = files(b)
        assertEquals(listOf("cloudonly.txt", "new.txt", "notes.txt", "photo.png", "two.pdf"), f.keys.sorted())
        // The size comes back as a Double.
        assertEquals(listOf(true, true, false, "image", "image/png", photo.size.toDouble()),
            listOf("onPhone", "inCloud", "pending", "kind", "mime", "size").map { f["photo.png"]!![it] })
        assertEquals(listOf(false, true), listOf("onPhone", "inCloud").map { f["notes.txt"]!![it] })
        assertEquals(true, f["new.txt"]!!["pending"])
        val thumb = URL(f["photo.png"]!!["thumbUrl"] as String).readBytes()
        // The thumbnail starts with the JPEG start marker, even though the source is a PNG.
        assertArrayEquals(byteArrayOf(-1, -40), thumb.copyOf(2))
        assertEquals(listOf("x.txt"), files(browse("sub")).keys.toList())
        // A sub path that climbs out of the folder is rejected.
        assertThrows(IllegalArgumentException::class.java) { browse("../..") }
        // the whole storage as a folder: its objects lie right under the device's prefix
        cloud().putBytes(Config.rootPrefix(app) + "top.txt", "t".toByteArray(), "text/plain")
        // keepDays 0 and the storage root as the path; the object under the bare device prefix
        // shows as inCloud.
        val whole = call("addFolder", storage.path, true, 0, false, false) as Double
        assertEquals(true, files(map("browse", whole, ""))["top.txt"]?.get("inCloud"))

        // the cloud fails: what the tracker verified still counts as in the cloud
        Config.setS3(app, Config.s3(app)!!.copy(endpoint = "http://127.0.0.1:1"))
        val offline = browse()
        assertNotNull(offline["cloudError"])
        val g = files(offline)
        // cloudonly.txt is gone, since only the cloud listing knew it. notes.txt still counts as
        // in the cloud because the tracker verified it.
        assertEquals(listOf("new.txt", "notes.txt", "photo.png", "two.pdf"), g.keys.sorted())
        assertEquals(listOf(true, true), listOf("inCloud", "onPhone").map { g["photo.png"]!![it] })
        assertEquals(true, g["notes.txt"]!!["inCloud"])
        assertEquals(false, g["new.txt"]!!["inCloud"])
    }

    @Test
    fun viewFilesFromThePhoneAndTheCloud() {
        synced()
        assertArrayEquals(photo, URL(call("objectUrl", path("photo.png")) as String).readBytes())
        // notes.txt was removed from the phone, so this copy comes from the cloud into the cache.
        val copy = call("localCopy", path("notes.txt")) as String
        assertEquals("Привет", String(bytes(copy)))
        // a copy in the cache of another size is fetched again
        File(Uri.parse(copy).path!!).writeText("Пр")
        assertEquals("Привет", String(bytes(call("localCopy", path("notes.txt")) as String)))
        assertEquals("Привет", call("readText", path("notes.txt")))

        val info = map("pdfInfo", path("two.pdf"))
        assertEquals(2, info["pages"])
        // Height over width of each page, 792/612 points.
        assertEquals(listOf(792.0 / 612, 792.0 / 612), info["ratios"])
        // The page is rendered from the local file that pdfInfo returned. At width 600 the height
        // is 600 × 792 / 612 = 776.47, which is cut to 776.
        val page = BitmapFactory.decodeFile(Uri.parse(call("pdfPage", info["local"], 0, 600) as String).path)
        assertEquals(listOf(600, 776), listOf(page.width, page.height))
        // a blank page comes out white
        assertTrue(page.getPixel(300, 388).let { p -> listOf(Color.red(p), Color.green(p), Color.blue(p)).all { it > 240 } })
        val thumb = BitmapFactory.decodeFile(Uri.parse(call("localThumb", path("photo.png")) as String).path)
        assertTrue(thumb.width > 0)
    }

    @Test
    fun restoreBringsTheFileBackPinned() {
        synced()
        // The tracker's mtime for the file, which the restored file must carry again.
        val mtime = Store.get(app).file(path("notes.txt"))!!.mtime
        assertEquals(path("notes.txt"), call("restore", id, path("notes.txt")))
        val back = File(path("notes.txt"))
        assertEquals("Привет", back.readText())
        assertEquals(mtime, back.lastModified())
        val row = Store.get(app).file(back.path)!!
        // A restored file is pinned, marked verified and no longer marked as removed from the
        // phone.
        assertTrue(row.pinned && row.verifiedAt != null && row.deletedLocalAt == null)
        assertEquals(md5("Привет".toByteArray()), row.md5)
        // "Файл не найден в облаке" means "file not found in the cloud".
        assertEquals("Файл не найден в облаке",
            runCatching { call("restore", id, path("none.txt")) }.exceptionOrNull()?.message)
    }

    @Test
    fun setPinnedKeepsAFileFromBeingFreed() {
        val pinned = file("Keep/pinned.txt", "p".toByteArray())
        startDevice(); connect()
        val folder = call("addFolder", File(storage, "Keep").path, true, 0, false, false) as Double
        sync()
        call("setPinned", pinned.path, true)
        // The arguments after the id are recursive, keepDays, wifiOnly, chargingOnly and enabled.
        // Raising keepDays to 30 would make the file a candidate for removal, but the pin keeps
        // it.
        call("updateFolder", folder, true, 30, false, false, true)
        assertEquals("Всё синхронизировано", sync())
        assertTrue(pinned.isFile)
    }

    @Test
    fun openWithStartsAChooserWithAContentUri() {
        synced()
        call("openWith", path("photo.png"), false)
        // The started activity is a chooser; the intent to open sits in EXTRA_INTENT.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("ru.brilaren.app.s4f.files", view.data!!.authority)
        // The content URI reads back the photo's bytes through the content resolver.
        assertArrayEquals(photo, app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        // With true, a file that was removed from the phone is shared as ACTION_SEND with the
        // stream in EXTRA_STREAM. Its contents come from the cloud, and the file is not written
        // back into the folder.
        call("openWith", path("notes.txt"), true)
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("Привет", String(app.contentResolver.openInputStream(uri)!!.readBytes()))
        assertFalse(File(path("notes.txt")).exists())
    }
}
