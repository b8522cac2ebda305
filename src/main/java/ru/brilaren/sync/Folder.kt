/*
 * Holds a folder entry: id, path, keep days and flags for recursion, Wi-Fi, charging and enabled.
 */
package ru.brilaren.sync

class Folder(
    val id: Long, val path: String, val recursive: Boolean, val keepDays: Int,
    val wifiOnly: Boolean, val chargingOnly: Boolean, val enabled: Boolean,
)
