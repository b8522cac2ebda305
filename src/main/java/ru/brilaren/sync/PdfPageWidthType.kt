package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SyncEngineModuleDefinitionLambda31InlinedAsyncFunction27 :
	Function0<KType> {
	/**
	 * Same KType as the Int entry above; either compares equal with ==.
	 */
	override fun invoke() = typeOf<Int>()
}
