/*
 * Scans for nearby Bluetooth LE devices that report a name, and sends a byte payload to one of
 * them. [scan] collects devices for a fixed time and then resolves with what it saw. [send] turns
 * an address into a device and hands it to a [Job]. The job connects, asks for a larger MTU and
 * discovers services. It then picks a writable characteristic and writes the bytes one piece per
 * write callback. Scan stops, job timeouts and the final settle are all posted to the shared
 * main-thread handler.
 */
package today.kesh.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

// Finds Bluetooth LE printers and writes receipts to them over GATT in pieces.
internal object BlePrinter {
    // Services known to take print data, in the order they are tried.
    private val PREFERRED = listOf(
        "000018f0-0000-1000-8000-00805f9b34fb",
        "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
        "49535343-fe7d-4ae5-8fa9-9fafd205e455",
        "0000ffe0-0000-1000-8000-00805f9b34fb",
        "0000ff00-0000-1000-8000-00805f9b34fb",
    )

    // Standard GATT services that carry no print data.
    private val IGNORED = setOf(
        "00001800-0000-1000-8000-00805f9b34fb",
        "00001801-0000-1000-8000-00805f9b34fb",
        "0000180a-0000-1000-8000-00805f9b34fb",
    )

    /**
     * Main-looper handler used for every delayed step, so all timers run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * With no LE scanner the call rejects at once and no scan starts.
     */
    fun scan(adapter: BluetoothAdapter, timeoutMs: Int, settle: Settle) {
        val scanner = adapter.bluetoothLeScanner ?: return settle.reject(
            "ERR_PRINTER_BLUETOOTH_OFF",
            "Bluetooth is off",
        )

        // Maps address to name, so repeated results for a device overwrite its name but keep the
        // order in which it was first seen; it is locked because the snapshot is taken on the main
        // thread.
        val found = linkedMapOf<String, String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Reading the device name can throw SecurityException, in which case only the
                // advertised name from the scan record is used.
                val name = try {
                    result.device.name ?: result.scanRecord?.deviceName
                } catch (_: SecurityException) {
                    result.scanRecord?.deviceName
                }
                // Devices with no usable name are left out of the result.
                if (name.isNullOrBlank()) return
                synchronized(found) { found[result.device.address] = name }
            }

            override fun onScanFailed(errorCode: Int) {
                settle.reject("ERR_PRINTER_FAILED", "The search failed: $errorCode")
            }
        }

        try {
            scanner.startScan(callback)
        } catch (error: SecurityException) {
            return settle.reject("ERR_PRINTER_PERMISSION", error.message)
        }

        // After timeoutMs the scan is stopped, ignoring errors from the stop, and the collected
        // devices are resolved as address/name maps.
        main.postDelayed({
            try {
                scanner.stopScan(callback)
            } catch (_: SecurityException) {
            } catch (_: IllegalStateException) {
            }

            val snapshot = synchronized(found) {
                found.map { mapOf("address" to it.key, "name" to it.value) }
            }
            settle.resolve(snapshot)
        }, timeoutMs.toLong())
    }

    fun send(
        context: Context,
        adapter: BluetoothAdapter,
        address: String,
        bytes: ByteArray,
        timeoutMs: Int,
        settle: Settle,
    ) {
        // A malformed address makes getRemoteDevice throw, which becomes an input error.
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (error: IllegalArgumentException) {
            return settle.reject("ERR_PRINTER_INPUT", error.message)
        }

        Job(context, device, bytes, timeoutMs, settle).start()
    }

    /**
     * Lower sorts first: a preferred service gets its list index (0 to 4), an unknown one gets 5
     * and an ignored one 6; for example ffe0 ranks 3, ahead of any unknown service.
     */
    private fun rank(service: BluetoothGattService): Int {
        val uuid = service.uuid.toString().lowercase()
        if (uuid in IGNORED) return PREFERRED.size + 1
        val index = PREFERRED.indexOf(uuid)
        return if (index < 0) PREFERRED.size else index
    }

    /**
     * True if the characteristic accepts either kind of write.
     */
    private fun writable(characteristic: BluetoothGattCharacteristic): Boolean {
        val writes = BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        return characteristic.properties and writes != 0
    }

    /**
     * One print: connects, finds a writable characteristic and writes the bytes in pieces.
     * Every outcome goes through [finish], which disconnects and closes the GATT client.
     */
    private class Job(
        private val context: Context,
        private val device: BluetoothDevice,
        private val bytes: ByteArray,
        private val timeoutMs: Int,
        private val settle: Settle,
    ) : BluetoothGattCallback() {
        /**
         * Guards target, offset, finished and chunk, which are touched from GATT callbacks and
         * from main-thread timers.
         */
        private val lock = Any()
        private var gatt: BluetoothGatt? = null
        private var target: BluetoothGattCharacteristic? = null
        private var offset = 0
        private var finished = false
        // Payload of the default ATT MTU until a larger one is negotiated.
        private var chunk = 20

        private val timeout = Runnable {
            finish("ERR_PRINTER_TIMEOUT", "The printer did not take the slip in time")
        }

        fun start() {
            // The timer is armed before connecting, so a connection that never reports back still
            // ends in a timeout.
            main.postDelayed(timeout, timeoutMs.toLong())
            try {
                gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
            } catch (error: SecurityException) {
                finish("ERR_PRINTER_PERMISSION", error.message)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The requested MTU is 517. If the request cannot be issued, discovery starts here;
            // otherwise onMtuChanged starts it.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.requestMtu(517)) gatt.discoverServices()
                return
            }
            // A disconnect at any stage ends the job; once finished, this is a no-op.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                finish("ERR_PRINTER_UNREACHABLE", "The printer disconnected: $status")
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ATT header takes 3 bytes, so an MTU of 517 gives 514-byte pieces. A payload
                // is never below 20, the size for the default MTU of 23.
                synchronized(lock) { chunk = maxOf(20, mtu - 3) }
            }
            // Discovery proceeds whether or not the MTU change succeeded.
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Services are sorted by rank and the ignored ones dropped. The first writable
            // characteristic of the earliest service that has one is chosen.
            val characteristic = gatt.services.orEmpty()
                .sortedBy { rank(it) }
                .filter { it.uuid.toString().lowercase() !in IGNORED }
                .firstNotNullOfOrNull { service ->
                    service.characteristics.orEmpty().firstOrNull { writable(it) }
                }

            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                return finish("ERR_PRINTER_FAILED", "The printer has no characteristic to write to")
            }

            synchronized(lock) { target = characteristic }
            writeNext(gatt)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // Each confirmed write triggers the next piece, so only one write is in flight at a
            // time.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return finish("ERR_PRINTER_FAILED", "The printer refused a piece: $status")
            }
            writeNext(gatt)
        }

        private fun writeNext(gatt: BluetoothGatt) {
            val next: Pair<BluetoothGattCharacteristic, ByteArray>
            synchronized(lock) {
                if (finished) return
                val characteristic = target ?: return
                // With 50 bytes and chunk 20, the pieces are 0–20, 20–40 and 40–50; the next call
                // sees offset 50 and schedules success.
                if (offset >= bytes.size) {
                    // Everything is sent; settle shortly after the last piece.
                    main.postDelayed({ finish(null, null) }, 300)
                    return
                }
                val end = minOf(bytes.size, offset + chunk)
                next = characteristic to bytes.copyOfRange(offset, end)
                offset = end
            }

            // Write with response is used when the characteristic supports it, otherwise write
            // without response.
            val type = if (next.first.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

            // On API 33 and later the write returns a status code; older versions set the type and
            // value on the characteristic and return a boolean.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(next.first, next.second, type) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                next.first.writeType = type

                @Suppress("DEPRECATION")
                next.first.value = next.second

                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(next.first)
            }

            if (!accepted) finish("ERR_PRINTER_FAILED", "The printer did not take a piece")
        }

        /**
         * Setting finished under the lock lets only the first caller settle; timeouts, later
         * callbacks and the delayed success all return early afterwards. gatt is null if
         * connectGatt threw.
         */
        private fun finish(code: String?, message: String?) {
            synchronized(lock) {
                if (finished) return
                finished = true
            }
            main.removeCallbacks(timeout)
            try {
                gatt?.disconnect()
                gatt?.close()
            } catch (_: SecurityException) {
            }
            if (code == null) settle.resolve(null) else settle.reject(code, message)
        }
    }
}
