/*
 * Returns the reflected nullable String type, so null is admitted at the type level.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ListDirsPathType :
	Function0<KType> {
	override fun invoke() = typeOf<String?>()
}
