/*
 * Runs whole sync passes through the module against the local S3 server. Each test writes files,
 * starts the device, connects and adds folders, then syncs and checks the result text, the cloud
 * objects and the Store. The cases cover uploads with md5 metadata and JPEG thumbnails, freeing
 * only copies the cloud still matches, stopping a large upload and finishing it next pass,
 * skipping recent and hidden files, Wi-Fi and charger conditions, reuse of matching objects, and
 * which Store rows count as pending or expired.
 */
package ru.brilaren.sync

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brilaren.example.Device
import java.io.File
import java.io.RandomAccessFile

class SyncTest : ModuleTest() {
    /**
     * The folder id comes back as a Double, as host numbers do, and is passed back as such to
     * updateFolder.
     */
    private fun folder(rel: String, keepDays: Int = 0, wifiOnly: Boolean = false, chargingOnly: Boolean = false) =
        call("addFolder", File(storage, rel).path, true, keepDays, wifiOnly, chargingOnly) as Double

    /**
     * The object key of a file is the configured root prefix followed by its path under storage.
     */
    private fun key(rel: String) = Config.rootPrefix(app) + rel

    @Test
    fun syncNowUploadsVerifiesAndMakesThumbnails() {
        val photo = png()
        // All three files default to 40 days old, so none is skipped as recent.
        file("DCIM/a.png", photo); file("DCIM/sub/doc.pdf", pdf()); file("DCIM/sub/b.txt", "b".toByteArray())
        startDevice(); connect()
        folder("DCIM")

        assertEquals("Загружено 3", sync())
        assertEquals(md5(photo), cloud().head(key("DCIM/a.png")).header("x-amz-meta-md5"))
        for (thumb in listOf("DCIM/a.png", "DCIM/sub/doc.pdf")) {
            val jpeg = cloud().request("GET", key(".s3disk/thumbs/$thumb.jpg")).body
            // The first two bytes, 0xFF 0xD8, open every JPEG; the image and the PDF each get a
            // thumbnail.
            assertArrayEquals(byteArrayOf(-1, -40), jpeg.copyOf(2))
        }
        // A text file gets no thumbnail object.
        assertEquals(404, cloud().head(key(".s3disk/thumbs/DCIM/sub/b.txt.jpg")).code)
        val status = map("getStatus")
        assertEquals(false, status["running"])
        assertTrue(status["lastRun"] as Double > 0)

        assertEquals("Всё синхронизировано", sync())
        assertEquals("Загружено 3", (call("getLog") as List<*>).map { (it as Map<*, *>)["msg"] }.first { it != null && "Загружено" in it as String })
    }

    @Test
    fun freesOnlyWhatTheCloudConfirms() {
        val kept = file("Pictures/kept.txt", "kept".toByteArray())
        val freed = file("Pictures/freed.txt", "freed".toByteArray())
        startDevice(); connect()
        val id = folder("Pictures")
        assertEquals("Загружено 2", sync())
        // the object in the cloud is no longer this file: its local copy stays
        cloud().putBytes(key("Pictures/kept.txt"), "other".toByteArray(), "text/plain")
        // keepDays 30 makes both 40-day-old files due for freeing.
        call("updateFolder", id, true, 30, false, false, true)

        assertEquals("Освобождено 1 файлов (0 МБ)", sync())
        assertTrue(kept.isFile)
        assertFalse(freed.exists())
        assertEquals(1.0, (call("listFolders") as List<Map<String, Map<String, Double>>>)[0]["stats"]!!["freed"])
    }

    @Test
    fun stopSyncStopsTheUploadAndTheNextSyncFinishesIt() {
        // A 128 MiB file (134,217,728 bytes) keeps the pass hashing or uploading long enough for
        // stopSync to land mid-work.
        RandomAccessFile(File(storage, "Movies/big.bin").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(128L shl 20) }
        File(storage, "Movies/big.bin").setLastModified(System.currentTimeMillis() - 86_400_000L)
        startDevice(); connect()
        folder("Movies")
        call("syncNow")
        runUntil { map("getStatus")["phase"] in listOf("hash", "upload") }
        call("stopSync")
        // Waits both for WorkManager to finish the work and for the shared running flag to clear
        // before checking the cloud.
        runUntil { passDone() && !SyncState.running }
        assertEquals(404, cloud().head(key("Movies/big.bin")).code)
        assertEquals("Остановлено", map("getStatus")["lastResult"])

        assertEquals("Загружено 1", sync())
        assertEquals(200, cloud().head(key("Movies/big.bin")).code)
    }

    @Test
    fun scanSkipsFreshAndHiddenFiles() {
        file("Notes/old.txt", "old".toByteArray())
        val fresh = file("Notes/fresh.txt", "fresh".toByteArray(), daysAgo = 0)
        // A dot-named file and a file under a dot-named folder are both left out of the scan.
        file("Notes/.hidden.txt", "h".toByteArray()); file("Notes/.trash/x.txt", "x".toByteArray())
        startDevice(); connect()
        folder("Notes")
        assertEquals("Загружено 1", sync())
        // A file changed today gets no Store row at all.
        assertNull(Store.get(app).file(fresh.path))
        assertEquals(listOf(key("Notes/old.txt")), cloud().list(key("Notes/"), null).objects.map { it.key })
    }

    @Test
    fun foldersWaitForWifiAndCharger() {
        file("Wifi/a.txt", "a".toByteArray()); file("Charge/b.txt", "b".toByteArray())
        startDevice(); connect()
        folder("Wifi", wifiOnly = true); folder("Charge", chargingOnly = true)
        Device.network(app, unmetered = false)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        // No folder may run, because the network is metered and the battery is discharging.
        assertEquals("Часть папок ждёт Wi-Fi/зарядку", sync())

        Device.network(app, unmetered = true)
        // With an unmetered network the Wi-Fi folder uploads its one file, while the charger
        // folder still waits.
        assertEquals("Загружено 1, часть папок ждёт Wi-Fi/зарядку", sync())
    }

    @Test
    fun anObjectIsReusedOnlyWhenItsSizeAndMd5Match() {
        val same = file("Docs/same.txt", "same".toByteArray())
        val changed = file("Docs/changed.txt", "new!".toByteArray())
        startDevice(); connect()
        val s3 = cloud()
        val b64 = { b: ByteArray -> android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("MD5").digest(b), android.util.Base64.NO_WRAP) }
        s3.put(key("Docs/same.txt"), same, b64(same.readBytes()), "text/plain", mapOf("md5" to md5(same.readBytes())))
        // Both files hold 4 bytes, so this object's size matches changed.txt and only its md5
        // tells them apart.
        s3.put(key("Docs/changed.txt"), same, b64(same.readBytes()), "text/plain", mapOf("md5" to md5(same.readBytes())))
        folder("Docs")
        assertEquals("Загружено 2", sync())
        // the matching object was not written again: it keeps its metadata without mtime
        assertNull(s3.head(key("Docs/same.txt")).header("x-amz-meta-mtime"))
        assertEquals(md5(changed.readBytes()), s3.head(key("Docs/changed.txt")).header("x-amz-meta-md5"))
    }

    @Test
    fun storeSelectsPendingAndExpiredRows() {
        startDevice()
        val store = Store.get(app)
        val old = System.currentTimeMillis() - 40 * 86_400_000L
        listOf("a", "b", "c", "d").forEach { store.upsertSeen("/s/$it", 1, 1, old) }
        store.upsertSeen("/s/new", 1, 1, System.currentTimeMillis())
        listOf("b", "c", "d", "new").forEach { store.markVerified("/s/$it", "m", "k/$it") }
        store.setPinned("/s/c", true)
        store.markDeletedLocal("/s/d")
        // a is the only row that was never verified.
        assertEquals(listOf("/s/a"), store.pending(1).map { it.path })
        // With a 30-day cutoff only b qualifies: a is unverified, c is pinned, d is deleted
        // locally and new is too recent.
        assertEquals(listOf("/s/b"), store.expired(1, System.currentTimeMillis() - 30 * 86_400_000L).map { it.path })
    }
}
