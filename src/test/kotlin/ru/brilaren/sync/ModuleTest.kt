package ru.brilaren.sync

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.AppContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.gaul.s3proxy.S3Proxy
import org.gaul.s3proxy.auth.AuthenticationType
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brilaren.example.Device
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest

/** A device as the example host sets it up, the module as the host calls it, and an S3 server. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var app: Application
    lateinit var storage: File
    lateinit var module: SyncEngineModule

    @Before
    fun setUpDevice() {
        // Process-wide singletons live on between tests in one sandbox: start each test anew.
        listOf(Store::class.java to "inst", AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        SyncState.stop = false
        app = RuntimeEnvironment.getApplication()
        storage = tmp.newFolder("storage")
        module = SyncEngineModule().apply { appContext = AppContext(app) }
    }

    /** Files are written before the device starts, so the media index holds them. */
    fun startDevice() = Device.setUp(app, storage)

    fun call(name: String, vararg args: Any?) = module.call(name, args.map { if (it is Int) it.toDouble() else it })

    @Suppress("UNCHECKED_CAST")
    fun map(name: String, vararg args: Any?) = call(name, *args) as Map<String, Any?>

    /** Writes a file under storage, last changed [daysAgo] days ago. */
    fun file(rel: String, bytes: ByteArray, daysAgo: Int = 40) = File(storage, rel).apply {
        parentFile!!.mkdirs(); writeBytes(bytes)
        setLastModified(System.currentTimeMillis() - daysAgo * 86_400_000L)
    }

    fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A PDF of two letter-sized pages. */
    fun pdf(): ByteArray = ByteArrayOutputStream().also { out ->
        PDDocument().use { d -> repeat(2) { d.addPage(PDPage(PDRectangle.LETTER)) }; d.save(out) }
    }.toByteArray()

    fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).toHex()

    fun connect(): Map<String, Any?> {
        S3(S3Config(endpoint, "", BUCKET, ID, SECRET)).request("PUT", "")
        return map("testAndSaveConfig", endpoint, "", BUCKET, ID, SECRET)
    }

    fun cloud() = S3(Config.s3(app)!!)

    /** Runs background work as the device would, until [done]. */
    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** syncNow as the app calls it, then waits for the pass to end; gives its result. */
    fun sync(): String {
        call("syncNow")
        runUntil { passDone() }
        return map("getStatus")["lastResult"] as String
    }

    /** The pass that syncNow started has ended, as WorkManager sees it. */
    fun passDone() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-now").get().all { it.state.isFinished }

    companion object {
        const val BUCKET = "backup"
        const val ID = "test-access"
        const val SECRET = "test-secret"
        private val server by lazy {
            S3Proxy.builder().blobStore(TransientNio2BlobStore()).endpoint(URI("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ID, SECRET).stopTimeout(0).build()
                .apply { start(); while (state != "STARTED") Thread.sleep(10) }
        }
        val endpoint get() = "http://127.0.0.1:${server.port}"
    }
}
