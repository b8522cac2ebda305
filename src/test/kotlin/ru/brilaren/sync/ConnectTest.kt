/*
 * Tests testAndSaveConfig and resetConfig. A failed check returns ok false, the name of the
 * failing step and a hint, and saves nothing. A passing check saves the config and leaves no probe
 * object behind. A reset clears the config and cancels the periodic work.
 */
package ru.brilaren.sync

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ConnectTest : ModuleTest() {
    @Before
    fun device() = startDevice()

    private fun tryConnect(endpoint: String, bucket: String, id: String, secret: String) =
        map("testAndSaveConfig", endpoint, "", bucket, id, secret)

    @Test
    fun testAndSaveConfigSavesOnlyWhenAllStepsPass() {
        // A wrong secret gets past the earlier steps and fails at the "Запись" (write) step.
        assertEquals(mapOf("ok" to false, "step" to "Запись", "error" to "Неверный Secret key или регион"),
            tryConnect(endpoint, BUCKET, ID, "wrong"))
        assertEquals(false, map("getConfig")["configured"])

        assertEquals(mapOf("ok" to true), connect())
        // The access key comes back shortened with an ellipsis. The device name falls back to
        // Build.MODEL, which is "robolectric" under Robolectric.
        assertEquals(mapOf("configured" to true, "mode" to "", "endpoint" to endpoint, "region" to "us-east-1",
            "bucket" to BUCKET, "accessKey" to "test…cess", "device" to "robolectric"), map("getConfig"))
        // the probe is gone again
        assertEquals(listOf<String>(), cloud().list(Config.rootPrefix(app) + ".s3disk/").objects.map { it.key })
    }

    @Test
    fun failuresNameTheStepAndAHint() {
        // Makes sure the bucket exists first, so each failure below comes from the one argument
        // that is changed.
        S3(S3Config(endpoint, "", BUCKET, ID, SECRET)).request("PUT", "")
        assertEquals("Бакет не найден — проверьте имя и endpoint", tryConnect(endpoint, "nothere", ID, SECRET)["error"])
        assertEquals("Неверный Access key", tryConnect(endpoint, BUCKET, "nobody", SECRET)["error"])
        // Nothing listens on port 1 of the loopback address, so the check fails at the
        // "Соединение" (connection) step.
        assertEquals("Соединение", tryConnect("http://127.0.0.1:1", BUCKET, ID, SECRET)["step"])
        assertEquals(false, map("getConfig")["configured"])
    }

    @Test
    fun resetConfigClearsAndCancelsTheSchedule() {
        connect()
        // "sync" is the periodic work's unique name; single() requires exactly one entry.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().single().state }
        assertEquals(WorkInfo.State.ENQUEUED, work())
        call("resetConfig")
        // The cancellation is applied asynchronously, so the test waits for it.
        runUntil { work() == WorkInfo.State.CANCELLED }
        assertEquals(false, map("getConfig")["configured"])
        assertTrue(Config.s3(app) == null)
    }
}
