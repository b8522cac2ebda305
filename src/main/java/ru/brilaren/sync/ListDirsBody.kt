/*
 * Casts the first argument to String and returns what Discover.dirs yields for it.
 */
package ru.brilaren.sync

class ListDirsBody :
	Function1<Array<Any?>, Any?> {
	override fun invoke(args: Array<Any?>): Any? =
		Discover.dirs(args[0] as String)
}
