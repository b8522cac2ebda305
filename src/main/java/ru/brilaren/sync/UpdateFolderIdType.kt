package ru.brilaren.sync

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SyncEngineModuleDefinitionLambda31InlinedFunction9 :
	Function0<KType> {
	/**
	 * Non-null Double, equal by == to the other Double entries.
	 */
	override fun invoke() = typeOf<Double>()
}
