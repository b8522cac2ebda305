/*
 * Returns the reflected non-nullable Boolean type each time the singleton is invoked.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateFolderChargingOnlyType :
	Function0<KType> {
	override fun invoke() = typeOf<Boolean>()
}
