// Stand-in for Expo's runtime (expo-modules-core): a module, its definition, and the host's side,
// reading a constant and calling a function by name with its arguments and a promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    // Handed in by the host before any function is called.
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.constants, it.functions) }

class ModuleDefinitionData(
    val name: String,
    private val constants: Map<String, () -> Any?>,
    private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
) {
    fun constant(name: String): Any? = constants.getValue(name)()

    // The arguments must already have the types the function declares.
    fun call(name: String, args: List<Any?>, promise: Promise) = functions.getValue(name)(args, promise)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    internal var name = ""
    internal val constants = mutableMapOf<String, () -> Any?>()
    internal val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Constant(name: String, body: () -> Any?) {
        constants[name] = body
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    /**
     * Arguments are cast unchecked, so a wrong type fails only where the body uses it. Expo's
     * runtime instead converts each argument from JavaScript and reports a mismatch as an error.
     */
    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, args[2] as P2, promise) }
    }

    fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) {
        functions[name] = { args, promise ->
            body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, promise)
        }
    }
}
