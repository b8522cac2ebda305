/*
 * Checks the module calls a host makes outside a sync pass on a freshly set-up device: the config
 * before any connect, the all-files-access check and the settings screen it opens, the access
 * error a pass gives when that access is withheld, and the reported app version.
 */
package ru.brilaren.sync

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HostTest : ModuleTest() {
    @Test
    fun getConfigBeforeConnectingIsNotConfigured() {
        startDevice()
        assertEquals(false, map("getConfig")["configured"])
        assertEquals("", map("getConfig")["accessKey"])
    }

    @Test
    fun allFilesAccess() {
        startDevice()
        assertEquals(true, call("hasAllFilesAccess"))
        call("requestAllFilesAccess")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:ru.brilaren.app", intent.dataString)
    }

    @Test
    fun withoutAllFilesAccessNothingSyncs() {
        startDevice()
        // Withholding this app op for the process's uid is what makes hasAllFilesAccess turn
        // false.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("hasAllFilesAccess"))
        connect()
        assertEquals("Нет доступа ко всем файлам", sync())
    }

    @Test
    fun appVersion() {
        startDevice()
        assertEquals(mapOf("code" to 1.0, "name" to "1.0.0"), call("appVersion"))
    }
}
