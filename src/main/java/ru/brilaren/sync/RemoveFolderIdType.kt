/*
 * Returns the reflected Double type, so this identifier is declared as floating point.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RemoveFolderIdType :
	Function0<KType> {
	override fun invoke() = typeOf<Double>()
}
