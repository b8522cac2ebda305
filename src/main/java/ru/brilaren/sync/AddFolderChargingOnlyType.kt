/*
 * Supplies, when invoked, the reflected Kotlin type Boolean as a single shared object.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AddFolderChargingOnlyType :
	Function0<KType> {
	override fun invoke() = typeOf<Boolean>()
}
