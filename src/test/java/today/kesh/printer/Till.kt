package today.kesh.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The till as Expo's runtime and its user make it under Robolectric: KeshPrinter created and handed
 * an app context, Bluetooth on and its permissions granted; functions called by name.
 */
class Till {
    val application: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * appContext is set before definition() builds the function table, just as the host hands it
     * in before any call.
     */
    private val printer = KeshPrinterModule()
        .apply { appContext = AppContext(application, Permissions(application)) }
        .definition()

    /**
     * Runs after the property initializers above, in source order, so the application and adapter
     * exist before they are set up.
     */
    init {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    fun constant(name: String): Any? = printer.constant(name)

    /** Calls [name] and waits until its promise settles, idling the main looper meanwhile. */
    fun call(name: String, vararg args: Any?): Outcome {
        val outcome = Outcome()
        printer.call(name, args.toList(), outcome)
        // A 30-second cap turns a promise that never settles into a failure rather than a hung
        // test.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!outcome.settled.await(10, TimeUnit.MILLISECONDS)) {
            check(System.nanoTime() < deadline) { "$name never settled" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return outcome
    }
}

class Outcome : Promise {
    /**
     * Counted down by either resolve or reject; call waits on it.
     */
    val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    /**
     * Used as the assertion message, so a failure shows the code and message, or else the resolved
     * value.
     */
    override fun toString() = if (code == null) "resolved: $value" else "rejected: $code $message"
}
