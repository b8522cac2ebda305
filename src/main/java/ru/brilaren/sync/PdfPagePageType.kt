/*
 * Returns the reflected non-nullable Int type each time the singleton is invoked.
 */
package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PdfPagePageType :
	Function0<KType> {
	override fun invoke() = typeOf<Int>()
}
