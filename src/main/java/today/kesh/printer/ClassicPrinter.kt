package today.kesh.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bluetooth Classic transport for the receipt printer.
 *
 * This reads the bonded-device list rather than running a scan, and writes the
 * bytes over an RFCOMM socket on the SPP service record.
 *
 * Every phase is guarded by a single deadline: a watchdog closes the socket when it
 * expires, which turns a hung call into the `IOException` the catch below already
 * handles.
 */
internal object ClassicPrinter {
    // The Serial Port Profile service record.
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun paired(adapter: BluetoothAdapter, settle: Settle) {
        try {
            // A null bonded set resolves as an empty list rather than failing.
            val devices = adapter.bondedDevices.orEmpty()
            settle.resolve(
                devices
                    // Drop the BLE-only devices: RFCOMM cannot reach them.
                    .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
                    .map { device ->
                        mapOf("address" to device.address, "name" to (device.name ?: device.address))
                    },
            )
        } catch (e: SecurityException) {
            settle.reject("ERR_PRINTER_PERMISSION", e.message)
        }
    }

    fun send(adapter: BluetoothAdapter, address: String, bytes: ByteArray, timeoutMs: Int, settle: Settle) {
        // Set only by the watchdog, just before it closes the socket, so the IOException catch can
        // tell a deadline close from a real failure.
        val timedOut = AtomicBoolean(false)
        try {
            try {
                // Stop any running discovery before connecting.
                adapter.cancelDiscovery()
            } catch (ignored: SecurityException) {
                // Not allowed to stop it: connect anyway.
            }

            val socket =
                adapter.getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP)

            // The whole connect-and-write runs against one deadline.
            val watchdog =
                Thread {
                    try {
                        // The deadline counts from here, before connect, so connect, write and the
                        // pause after it all share one budget of timeoutMs.
                        Thread.sleep(timeoutMs.toLong())
                        timedOut.set(true)
                        // Closing is what unblocks a connect or a write that is
                        // stuck: it throws, and the catch below rejects.
                        socket.close()
                    } catch (ignored: InterruptedException) {
                        // finished in time
                    } catch (ignored: IOException) {
                        // already closed
                    }
                }.also { it.name = "kesh-printer-watchdog"; it.start() }

            try {
                socket.connect()
                val out = socket.outputStream
                out.write(bytes)
                out.flush()

                // Give the printer time to finish before the socket is closed;
                // the watchdog still bounds it.
                Thread.sleep(minOf(2_000L, bytes.size / 20L + 300L))
                // Reached after the pause: 4,000 bytes wait 4000/20 + 300 = 500 ms, and from
                // 34,000 bytes on the pause is capped at 2,000 ms.
                settle.resolve(null)
            } finally {
                // Wakes the watchdog out of its sleep so it exits without closing; if it had
                // already fired, timedOut stays set.
                watchdog.interrupt()
                try {
                    socket.close()
                } catch (ignored: IOException) {
                }
            }
        } catch (e: IllegalArgumentException) {
            // A MAC that fails BluetoothAdapter's validation.
            settle.reject("ERR_PRINTER_INPUT", e.message)
        } catch (e: SecurityException) {
            // A missing Bluetooth permission on socket creation or connect lands here.
            settle.reject("ERR_PRINTER_PERMISSION", e.message)
        } catch (e: IOException) {
            // A close from the watchdog lands here too, which is what decides
            // between a timeout and an unreachable printer.
            settle.reject(
                if (timedOut.get()) "ERR_PRINTER_TIMEOUT" else "ERR_PRINTER_UNREACHABLE",
                e.message,
            )
        } catch (e: InterruptedException) {
            // An interrupt of this thread during the pause lands here.
            settle.reject("ERR_PRINTER_FAILED", e.message)
        }
    }
}
