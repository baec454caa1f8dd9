package today.kesh.printer

import expo.modules.kotlin.Promise

/**
 * Guarantees a bridge-module Promise is settled exactly once, even when a watchdog
 * thread and the real work race to settle it.
 */
internal class Settle(private val promise: Promise) {
    private var done = false

    fun resolve(value: Any?) {
        synchronized(this) {
            if (done) return
            done = true
        }
        // Runs outside the lock; the flag alone keeps this to one call, whichever thread arrives
        // first.
        promise.resolve(value)
    }

    fun reject(code: String, message: String?) {
        synchronized(this) {
            if (done) return
            done = true
        }
        promise.reject(code, message ?: code, null)
    }
}
