/*
 * Returns the reflected non-nullable String type each time the singleton is invoked.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TestAndSaveConfigBucketType :
	Function0<KType> {
	override fun invoke() = typeOf<String>()
}
