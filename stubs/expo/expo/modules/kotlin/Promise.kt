// Stand-in for Expo's runtime (expo-modules-core): the promise the host hands to an AsyncFunction.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
