package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SyncEngineModuleDefinitionLambda31InlinedAsyncFunction20 :
	Function0<KType> {
	/**
	 * Equal to the other String entries by ==, which is how KTypes compare.
	 */
	override fun invoke() = typeOf<String>()
}
