/*
 * Supplies, when invoked, the reflected Kotlin type String, non-nullable, as a singleton.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AddFolderPathType :
	Function0<KType> {
	override fun invoke() = typeOf<String>()
}
