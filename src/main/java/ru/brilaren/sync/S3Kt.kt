/*
 * Renders bytes as lowercase hex, two digits each, so byte 0x0A becomes "0a".
 */
@file:JvmName("S3Kt")

package ru.brilaren.sync

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
