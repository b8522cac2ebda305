/*
 * An exception that carries an integer code next to its message.
 */
package ru.brilaren.sync

class S3Exception(val code: Int, message: String) : Exception(message)
