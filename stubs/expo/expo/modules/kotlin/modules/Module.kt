/*
 * Stand-in for the Expo module runtime (the React Native host's part, not rebuilt here): a module
 * declares its name and functions with ModuleDefinition { Name; Function; AsyncFunction }, and the
 * host calls a function by name with JavaScript-like arguments (numbers arrive as Double and become
 * the declared type). AsyncFunction runs in the call itself; its result is the call's result.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    private val data by lazy { definition() }

    /** The host's call: function [name] with the arguments as JavaScript passes them. */
    fun call(name: String, args: List<Any?>): Any? {
        val f = data.functions[name] ?: throw IllegalArgumentException("${data.name} has no function $name")
        if (args.size > f.types.size) throw IllegalArgumentException("$name takes ${f.types.size} arguments")
        return f.body(Array(f.types.size) { convert(args.getOrNull(it), f.types[it], "$name: argument ${it + 1}") })
    }

    private fun convert(v: Any?, t: KType, what: String): Any? {
        if (v == null) {
            if (!t.isMarkedNullable) throw IllegalArgumentException("$what is missing")
            return null
        }
        return when (t.classifier) {
            Int::class -> (v as Number).toInt()
            Long::class -> (v as Number).toLong()
            Double::class -> (v as Number).toDouble()
            else -> v
        }
    }
}

class ModuleFunction(val types: List<KType>, val body: (Array<Any?>) -> Any?)

class ModuleDefinitionData(val name: String, val functions: Map<String, ModuleFunction>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, ModuleFunction>()

    fun Name(name: String) { this.name = name }

    fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
        functions[name] = ModuleFunction(types, body)
    }

    fun build() = ModuleDefinitionData(name, functions)

    // Calls without arguments take the member; calls whose lambda declares parameters take the
    // member extensions below, which Kotlin looks at only when no member fits.

    inline fun <R> Function(name: String, crossinline body: () -> R) =
        add(name, listOf()) { body() }
    inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
        add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }
    inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
        add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
    inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.Function(
        name: String, crossinline body: (P0, P1, P2) -> R,
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
    inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.Function(
        name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }
    inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> ModuleDefinitionBuilder.Function(
        name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    }

    // The host awaits an AsyncFunction's result in the call itself, as it does a Function's.
    inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) = Function(name, body)
    inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
        Function(name, body)
    inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        Function(name, body)
    inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(
        name: String, crossinline body: (P0, P1, P2) -> R,
    ) = Function(name, body)
    inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(
        name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
    ) = Function(name, body)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
