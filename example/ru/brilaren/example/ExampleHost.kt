/*
 * The example host: does the React Native host's part for SyncEngineModule under Robolectric and
 * no more. The device's storage is the folder given as -Dstorage; the module gets the application
 * as its React context and no activity. Each line of standard input is a call, `name [json args]`;
 * each result is printed as one JSON line ({"error": ...} for a thrown error), and an activity that
 * a call starts as {"activity": ...}. The main looper is kept idle between calls, so background
 * work runs as on a device.
 */
package ru.brilaren.example

import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brilaren.sync.SyncEngineModule
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun serve() {
        val app = RuntimeEnvironment.getApplication()
        Device.setUp(app, File(System.getProperty("storage") ?: error("-Dstorage=DIR is missing")).absoluteFile)
        val module = SyncEngineModule().apply { appContext = AppContext(app) }
        val lines = LinkedBlockingQueue<Any>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(Unit)
        }
        System.err.println("ready: one call a line, `name [json args]`")
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line == null) { shadowOf(Looper.getMainLooper()).idle(); continue }
            if (line !is String) break
            if (line.isBlank()) continue
            val name = line.trim().substringBefore(' ')
            val json = JSONArray(line.trim().substringAfter(' ', "[]"))
            val out = try {
                val args = List(json.length()) { i -> json.get(i).let { if (it == JSONObject.NULL) null else if (it is Number) it.toDouble() else it } }
                JSONArray().put(JSONObject.wrap(module.call(name, args))).toString().removeSurrounding("[", "]")
            } catch (e: Throwable) {
                JSONObject().put("error", e.message ?: e.toString()).toString()
            }
            println(out)
            shadowOf(app).nextStartedActivity?.let { println(JSONObject().put("activity", intent(it))) }
        }
    }

    /** The intent as the system got it: action, data, type and extras. */
    private fun intent(i: Intent): JSONObject = JSONObject().put("action", i.action)
        .put("data", i.dataString).put("type", i.type).put("extras", JSONObject().apply {
            i.extras?.keySet()?.forEach { k ->
                @Suppress("DEPRECATION") val v = i.extras!!.get(k)
                put(k, if (v is Intent) intent(v) else JSONObject.wrap(v) ?: v.toString())
            }
        })
}
