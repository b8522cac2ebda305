/*
 * Supplies, when invoked, the reflected Kotlin type Int as a single shared object.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AddFolderKeepDaysType :
	Function0<KType> {
	override fun invoke() = typeOf<Int>()
}
