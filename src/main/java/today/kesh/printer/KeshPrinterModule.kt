/*
 * Exposes a JS-facing printer module whose functions check their arguments, decode the Base64 slip
 * and hand the work to the transport helpers for network, Bluetooth Classic, BLE and USB. Each
 * function wraps its promise in a Settle and rejects at once on bad input, so the helpers only see
 * a non-empty slip and an address that passed its check. Network, Classic and USB work runs on a
 * fresh thread through worker. Bluetooth calls first pass through bluetooth, which finds the
 * adapter, gets runtime permissions and checks the adapter is on before running the continuation.
 */
package today.kesh.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.util.Base64
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Thermal-slip printer transport bridge. Exports only the native
 * primitives: sending a slip over network, Bluetooth Classic, BLE or USB,
 * and listing the printers each transport can reach.
 */
class KeshPrinterModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("KeshPrinter")

    // The transports this module can carry.
    Constant("connections") { listOf("network", "classic", "ble", "usbhost") }

    // ── Network ──────────────────────────────────────────────────────

    AsyncFunction("sendNetwork") { host: String, port: Int, base64: String, timeoutMs: Int,
                                   promise: Promise ->
      val settle = Settle(promise)
      val slip = slip(base64)
      // Ports outside 1..65535 are rejected, so 0 or 70000 fail here, as does an empty host.
      if (slip == null || host.isEmpty() || port !in 1..65535) {
        settle.reject("ERR_PRINTER_INPUT", "The printer's address or the slip is not valid")
        return@AsyncFunction
      }
      // A timeout of 0 or below becomes 1 ms, so the helper always gets a positive value.
      worker { NetworkPrinter.send(host, port, slip, timeoutMs.coerceAtLeast(1), settle) }
    }

    // ── Bluetooth Classic ────────────────────────────────────────────

    AsyncFunction("pairedBluetooth") { promise: Promise ->
      val settle = Settle(promise)
      // With scan = false, API 31+ asks only for BLUETOOTH_CONNECT, and older versions ask for
      // nothing.
      bluetooth(settle, scan = false) { adapter ->
        worker { ClassicPrinter.paired(adapter, settle) }
      }
    }

    AsyncFunction("sendBluetooth") { address: String, base64: String, timeoutMs: Int,
                                     promise: Promise ->
      val settle = Settle(promise)
      val slip = slip(base64)
      // checkBluetoothAddress accepts only the upper-case colon form, so "00:11:22:AA:BB:CC"
      // passes and the lower-case form is rejected.
      if (slip == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
        settle.reject("ERR_PRINTER_INPUT", "The printer's address or the slip is not valid")
        return@AsyncFunction
      }
      bluetooth(settle, scan = false) { adapter ->
        worker {
          ClassicPrinter.send(adapter, address, slip, timeoutMs.coerceAtLeast(1), settle)
        }
      }
    }

    // ── Bluetooth Low Energy ─────────────────────────────────────────

    AsyncFunction("scanBle") { timeoutMs: Int, promise: Promise ->
      val settle = Settle(promise)
      // The scan window is floored at 500 ms, so a request for 100 becomes 500. BlePrinter.scan is
      // called directly, not through worker.
      bluetooth(settle, scan = true) { adapter ->
        BlePrinter.scan(adapter, timeoutMs.coerceAtLeast(500), settle)
      }
    }

    AsyncFunction("sendBle") { address: String, base64: String, timeoutMs: Int,
                               promise: Promise ->
      val settle = Settle(promise)
      val slip = slip(base64)
      val context = appContext.reactContext?.applicationContext
      // A missing context is reported with the same input error code as a bad address or slip.
      if (slip == null || context == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
        settle.reject("ERR_PRINTER_INPUT", "The printer's address or the slip is not valid")
        return@AsyncFunction
      }
      // BlePrinter.send runs on whichever thread calls the continuation, without worker.
      bluetooth(settle, scan = false) { adapter ->
        BlePrinter.send(
          context, adapter, address, slip, timeoutMs.coerceAtLeast(1), settle)
      }
    }

    // ── USB host ─────────────────────────────────────────────────────

    AsyncFunction("usbPrinters") { promise: Promise ->
      val settle = Settle(promise)
      val context = appContext.reactContext?.applicationContext
      // Listing USB devices needs a context, so without one the call rejects as unsupported.
      if (context == null) {
        settle.reject("ERR_PRINTER_UNSUPPORTED", "No context for USB")
        return@AsyncFunction
      }
      worker { UsbPrinter.list(context, settle) }
    }

    AsyncFunction("sendUsb") { address: String, base64: String, timeoutMs: Int,
                               promise: Promise ->
      val settle = Settle(promise)
      val slip = slip(base64)
      val context = appContext.reactContext?.applicationContext
      // The USB address is only checked for being non-empty; UsbPrinter interprets it.
      if (slip == null || context == null || address.isEmpty()) {
        settle.reject("ERR_PRINTER_INPUT", "The printer's address or the slip is not valid")
        return@AsyncFunction
      }
      worker { UsbPrinter.send(context, address, slip, timeoutMs.coerceAtLeast(1), settle) }
    }
  }

  /// Base64 → raw bytes, null when it is not valid Base64 or decodes to nothing.
  private fun slip(base64: String): ByteArray? = try {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    // An empty string decodes to zero bytes, so an empty slip is rejected like malformed Base64.
    if (bytes.isEmpty()) null else bytes
  } catch (e: IllegalArgumentException) {
    // Base64 rejects the input
    null
  }

  /// Runs the job on its own thread, off the JS thread.
  private fun worker(job: () -> Unit) =
    Thread(job, "kesh-printer").start()

  /// Resolves the adapter, asks the OS for whatever the transport needs
  /// (BLUETOOTH_CONNECT on API 31+, SCAN as well for discovery; fine
  /// location for discovery below that). A denial rejects instead of
  /// hanging the promise.
  private fun bluetooth(settle: Settle, scan: Boolean, then: (BluetoothAdapter) -> Unit) {
    // The adapter is null when there is no context, the service is not a BluetoothManager, or the
    // device has no adapter.
    val adapter =
      (appContext.reactContext?.applicationContext
        ?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
        ?.adapter
    if (adapter == null) {
      settle.reject("ERR_PRINTER_UNSUPPORTED", "This device has no Bluetooth")
      return
    }
    val needed: Array<String> =
      when {
        // Build.VERSION_CODES.S is API 31, where Bluetooth uses its own runtime permissions.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
          if (scan)
            arrayOf(
              Manifest.permission.BLUETOOTH_SCAN,
              Manifest.permission.BLUETOOTH_CONNECT,
            )
          else
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        // Below API 31, discovery needs fine location, while a connection needs nothing. The empty
        // array then goes straight to proceed.
        scan -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> arrayOf()
      }
    // The enabled check runs only after permissions are settled, so a disabled adapter rejects
    // with ERR_PRINTER_BLUETOOTH_OFF instead of reaching then.
    val proceed = {
      if (adapter.isEnabled) then(adapter) else settle.reject("ERR_PRINTER_BLUETOOTH_OFF", "Bluetooth is off")
    }
    val permissions = appContext.permissions
    // An empty list short-circuits, so it proceeds even when the permissions service is absent.
    if (needed.isEmpty() || permissions?.hasGrantedPermissions(*needed) == true) {
      proceed()
    } else if (permissions == null) {
      settle.reject("ERR_PRINTER_PERMISSION", "Bluetooth is not allowed for the app")
    } else {
      permissions.askForPermissions({ responses ->
        if (responses.values.all { it.status == PermissionsStatus.GRANTED })
          proceed()
        else
          settle.reject("ERR_PRINTER_PERMISSION", "Bluetooth is not allowed for the app")
      }, *needed)
    }
  }
}
