/*
 * Ignores every argument passed and reports whether the app holds all-files storage access.
 */
package ru.brilaren.sync

import android.os.Environment

class HasAllFilesAccessBody :
	Function1<Array<Any?>, Any?> {
	override fun invoke(args: Array<Any?>): Any? =
		Environment.isExternalStorageManager()
}
