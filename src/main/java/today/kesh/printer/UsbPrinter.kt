package today.kesh.printer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * USB transport for the receipt printer.
 *
 * Raw bytes go as bulk OUT transfers to the claimed interface, so no driver is
 * needed. The slip is split into fixed pieces rather than sent in one transfer.
 */
internal object UsbPrinter {
    // Largest piece handed to one bulk transfer.
    private const val PIECE = 16 * 1024

    private fun manager(context: Context): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * Example: vendor 0x04b8 and product 0x0202 give "04b8:0202"; this is the address list reports
     * and send matches.
     */
    private fun key(device: UsbDevice): String =
        "%04x:%04x".format(device.vendorId, device.productId)

    /**
     * The interface to claim and the OUT endpoint to send to. Printer-class is
     * looked for first; any other interface is still taken if it offers a bulk OUT
     * endpoint.
     */
    private fun output(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        val interfaces = (0 until device.interfaceCount).map(device::getInterface)
        // sortedBy is stable, so within each group the device's own interface order is kept.
        val ordered = interfaces.sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
        for (intf in ordered) {
            for (i in 0 until intf.endpointCount) {
                val endpoint = intf.getEndpoint(i)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    return intf to endpoint
                }
            }
        }
        return null
    }

    fun list(context: Context, settle: Settle) {
        val usb = manager(context)
        if (usb == null) {
            settle.reject("ERR_PRINTER_UNSUPPORTED", "This device has no USB host")
            return
        }
        val devices =
            usb.deviceList.values
                .filter { device -> output(device) != null }
                .map { device ->
                    mapOf(
                        "address" to key(device),
                        // productName can throw without permission to the device;
                        // the id is always usable as a label.
                        "name" to ((
                            try {
                                device.productName
                            } catch (e: SecurityException) {
                                null
                            }
                        )?.takeIf { it.isNotBlank() } ?: "USB ${key(device)}"),
                    )
                }
        settle.resolve(devices)
    }

    fun send(context: Context, address: String, bytes: ByteArray, timeoutMs: Int, settle: Settle) {
        val usb = manager(context)
        if (usb == null) {
            settle.reject("ERR_PRINTER_UNSUPPORTED", "This device has no USB host")
            return
        }
        // Devices with the same vendor and product ids share a key, so the first match is used.
        val device = usb.deviceList.values.firstOrNull { key(it) == address }
        if (device == null) {
            settle.reject("ERR_PRINTER_NOT_FOUND", "The USB printer is not plugged in")
            return
        }
        // Permission is asked only when not already held; the wait for the user uses its own
        // timeoutMs, on top of the transfer timeouts.
        if (!usb.hasPermission(device) && !allow(context, usb, device, timeoutMs)) {
            settle.reject("ERR_PRINTER_PERMISSION", "The USB printer is not allowed")
            return
        }

        val target = output(device)
        if (target == null) {
            settle.reject("ERR_PRINTER_FAILED", "The USB device takes no print data")
            return
        }
        val (intf, endpoint) = target
        val connection = usb.openDevice(device)
        if (connection == null) {
            settle.reject("ERR_PRINTER_FAILED", "The USB printer did not open")
            return
        }
        try {
            // Forcing the claim detaches a kernel driver that holds the interface.
            if (!connection.claimInterface(intf, true)) {
                settle.reject("ERR_PRINTER_FAILED", "The USB printer is busy")
                return
            }
            // Example: 40,000 bytes go as 16,384, 16,384 and 7,232, each with its own timeoutMs.
            // An empty slip sends nothing and resolves.
            var offset = 0
            while (offset < bytes.size) {
                val piece = bytes.copyOfRange(offset, minOf(bytes.size, offset + PIECE))
                val sent = connection.bulkTransfer(endpoint, piece, piece.size, timeoutMs)
                // Zero or a negative result both stop here, so the loop never spins without
                // progress.
                if (sent <= 0) {
                    settle.reject("ERR_PRINTER_TIMEOUT", "The USB printer did not take the slip")
                    return
                }
                // Advancing by what was accepted means a short transfer resends only the
                // remainder.
                offset += sent
            }
            settle.resolve(null)
        } finally {
            // Runs on every return inside the try, including a failed claim.
            connection.releaseInterface(intf)
            connection.close()
        }
    }

    /**
     * Ask for permission and wait, up to the timeout, for the user's answer.
     */
    private fun allow(context: Context, usb: UsbManager, device: UsbDevice, timeoutMs: Int): Boolean {
        // Prefixed with the package name so it does not clash with another app's action.
        val action = "${context.packageName}.KESH_PRINTER_USB"
        val latch = CountDownLatch(1)
        var granted = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Written before countDown, so the waiting thread sees it once await returns.
                granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }

        // From API 33 a runtime registration must say whether the receiver is
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(action))
        }
        try {
            val flags =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
            // A MUTABLE PendingIntent on purpose: the platform has to be able to fill
            // in the result extras for the answer to be delivered at all.
            usb.requestPermission(
                device,
                PendingIntent.getBroadcast(context, 0, Intent(action).setPackage(context.packageName), flags),
            )
            // Running out of time is not an error here: with no answer, granted stays false.
            latch.await(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } finally {
            // The receiver is removed even when the wait timed out or the request threw.
            context.unregisterReceiver(receiver)
        }
        // Re-checked with the manager so only a grant the platform recorded counts.
        return granted && usb.hasPermission(device)
    }
}
