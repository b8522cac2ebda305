/*
 * Sets up a Robolectric device the way the sync module expects a phone: the given folder becomes
 * mounted external storage, all-files access is allowed, an Internet network is up, the battery
 * reports charging, a media index lists the files, and WorkManager starts. setUp runs these steps
 * in this order, so files must be in the folder before it is called; network can be called again
 * later to switch networks.
 */
package ru.brilaren.example

import android.app.AppOpsManager
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.brilaren.sync.Engine
import java.io.File

/** The device as the host sets it up under Robolectric: storage, access, network, charger, media index. */
object Device {
    /**
     * The folder is created first, so the shadows and the media walk get a real directory.
     */
    fun setUp(app: Application, storage: File) {
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(storage.absolutePath)
        // Allows the MANAGE_EXTERNAL_STORAGE app op for this process's uid and package, which is
        // the permission behind all-files access.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        network(app, unmetered = true)
        // The broadcast is sticky, so a later registerReceiver with a null receiver for
        // ACTION_BATTERY_CHANGED returns this intent with the charging status.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        indexMedia(app, storage)
        // WorkManager starts through androidx.startup, as at process start
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
    }

    /** The network is up; unmetered stands for Wi-Fi. */
    fun network(app: Application, unmetered: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Both cases have INTERNET; unmetered adds NOT_METERED and Wi-Fi, otherwise the network is
        // cellular and metered.
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(caps).addTransportType(
            if (unmetered) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        // Keyed by the active network, so getNetworkCapabilities(activeNetwork) returns these.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Fills the media index from the files in storage, as the media scanner would. */
    fun indexMedia(app: Application, storage: File) {
        // Registers MediaIndex under the MediaStore authority, so the inserts below and the
        // module's queries reach its table.
        Robolectric.setupContentProvider(MediaIndex::class.java, MediaStore.AUTHORITY)
        storage.walkTopDown().filter { it.isFile }.forEach { f ->
            val mime = Engine.mime(f)
            val type = when {
                mime.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                mime.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
            }
            app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                // The parent folder under storage, with a trailing slash:
                // storage/DCIM/Camera/a.png gives "DCIM/Camera/", and a file directly in storage
                // gives "/".
                put(MediaStore.MediaColumns.RELATIVE_PATH, f.parentFile!!.relativeTo(storage).path + "/")
                put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                put(MediaStore.MediaColumns.SIZE, f.length())
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, type)
            })
        }
    }
}
