package today.kesh.printer

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import today.kesh.printer.stubs.BlePrinterStandIn
import today.kesh.printer.stubs.ClassicPrinterStandIn
import today.kesh.printer.stubs.KeptGatt
import today.kesh.printer.stubs.KeptUsbConnection
import today.kesh.printer.stubs.UsbPrinterStandIn
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptGatt::class, KeptUsbConnection::class])
class KeshPrinterModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh Till: Bluetooth
     * on and both Bluetooth permissions granted.
     */
    private val till = Till()

    /**
     * Bytes cycle through 0 to 250. Since 251 does not divide a power of two, equal-sized pieces
     * taken at different offsets differ, so swapped or repeated pieces show up as a mismatch.
     */
    private fun slip(size: Int) = ByteArray(size) { (it % 251).toByte() }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Resolved means no rejection code; the outcome's text becomes the failure message.
     */
    private fun assertResolved(outcome: Outcome) = assertNull(outcome.toString(), outcome.code)

    @Test
    fun connectionsNamesTheFourTransports() {
        assertEquals(listOf("network", "classic", "ble", "usbhost"), till.constant("connections"))
    }

    @Test
    fun sendNetworkWritesTheSlipToTheListener() {
        val bytes = slip(5_000)
        // Port 0 lets the system pick a free loopback port, so the 5,000-byte slip goes through a
        // real socket.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var received = byteArrayOf()
            // readBytes returns only when the module closes its side, so received holds the whole
            // slip once the thread ends. join bounds the wait, and a timeout leaves received
            // short, which fails the comparison.
            val printer = thread { server.accept().use { received = it.getInputStream().readBytes() } }
            assertResolved(till.call("sendNetwork", "127.0.0.1", server.localPort, base64(bytes), 3000))
            printer.join(3000)
            assertArrayEquals(bytes, received)
        }
    }

    @Test
    fun pairedBluetoothListsClassicPrintersOnly() {
        ClassicPrinterStandIn(till.adapter)
        val outcome = till.call("pairedBluetooth")
        assertEquals(listOf(mapOf("address" to ClassicPrinterStandIn.ADDRESS, "name" to "Kesh Classic")), outcome.value)
    }

    @Test
    fun sendBluetoothWritesTheSlipToTheSocket() {
        val printer = ClassicPrinterStandIn(till.adapter)
        val bytes = slip(3_000)
        assertResolved(till.call("sendBluetooth", ClassicPrinterStandIn.ADDRESS, base64(bytes), 5000))
        assertArrayEquals(bytes, printer.received())
    }

    @Test
    fun scanBleListsEachPrinterOnce() {
        // The constructor has already advertised once, so the scan sees the printer twice and must
        // still list it once.
        BlePrinterStandIn(till.adapter).advertise()
        val outcome = till.call("scanBle", 500)
        assertEquals(listOf(mapOf("address" to BlePrinterStandIn.ADDRESS, "name" to "Kesh BLE")), outcome.value)
    }

    @Test
    fun sendBleWritesTheSlipInPiecesInOrder() {
        val printer = BlePrinterStandIn(till.adapter)
        val bytes = slip(1_200)
        // received joins every piece KeptGatt kept, so a match proves both that all 1,200 bytes
        // arrived and that they arrived in order.
        assertResolved(till.call("sendBle", BlePrinterStandIn.ADDRESS, base64(bytes), 5000))
        assertArrayEquals(bytes, printer.received())
    }

    @Test
    fun usbPrintersListsTheDeviceByItsIds() {
        UsbPrinterStandIn(till.application)
        val outcome = till.call("usbPrinters")
        assertEquals(listOf(mapOf("address" to UsbPrinterStandIn.ADDRESS, "name" to "Kesh USB")), outcome.value)
    }

    @Test
    fun sendUsbSendsALongSlipWhole() {
        val printer = UsbPrinterStandIn(till.application)
        val bytes = slip(40_000)
        assertResolved(till.call("sendUsb", UsbPrinterStandIn.ADDRESS, base64(bytes), 3000))
        assertArrayEquals(bytes, printer.received())
    }

    @Test
    fun inputThatIsNotValidIsRejected() {
        // The cases are an empty payload, text that is not Base64, a port above 65535, and a
        // Bluetooth address in lowercase hex.
        val calls = listOf<List<Any>>(
            listOf("sendNetwork", "127.0.0.1", 9100, "", 1000),
            listOf("sendNetwork", "127.0.0.1", 9100, "not base64!", 1000),
            listOf("sendNetwork", "127.0.0.1", 70_000, "SGk=", 1000),
            listOf("sendBluetooth", "00:11:22:aa:bb:cc", "SGk=", 1000),
        )
        for (call in calls) {
            // The first element names the function; the rest are spread out as its arguments.
            assertEquals(call.toString(), "ERR_PRINTER_INPUT", till.call(call[0] as String, *call.drop(1).toTypedArray()).code)
        }
    }

    @Test
    fun aClosedPortRefuses() {
        // The listener is closed as soon as its port is known, so nothing accepts on it.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("ERR_PRINTER_REFUSED", till.call("sendNetwork", "127.0.0.1", port, "SGk=", 3000).code)
    }

    @Test
    fun bluetoothPermissionIsCheckedBeforeTheAdapterIsOn() {
        // With the adapter off and permissions granted, the result is BLUETOOTH_OFF. Denying the
        // permission while the adapter stays off then gives PERMISSION, so the permission check
        // runs first.
        shadowOf(till.adapter).setEnabled(false)
        assertEquals("ERR_PRINTER_BLUETOOTH_OFF", till.call("pairedBluetooth").code)
        shadowOf(till.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("ERR_PRINTER_PERMISSION", till.call("pairedBluetooth").code)
    }

    @Test
    fun usbNeedsThePrinterPluggedInAndAllowed() {
        assertEquals("ERR_PRINTER_NOT_FOUND", till.call("sendUsb", UsbPrinterStandIn.ADDRESS, "SGk=", 100).code)
        UsbPrinterStandIn(till.application, granted = false)
        assertEquals("ERR_PRINTER_PERMISSION", till.call("sendUsb", UsbPrinterStandIn.ADDRESS, "SGk=", 100).code)
    }

    @Test
    fun blePrinterWithNothingToWriteToFails() {
        // The print service is there, but its only characteristic can be read and not written.
        val readOnly = BlePrinterStandIn.service(BlePrinterStandIn.PRINT_SERVICE, BluetoothGattCharacteristic.PROPERTY_READ)
        BlePrinterStandIn(till.adapter, listOf(readOnly))
        assertEquals("ERR_PRINTER_FAILED", till.call("sendBle", BlePrinterStandIn.ADDRESS, "SGk=", 5000).code)
    }

    @Test
    @Suppress("DEPRECATION") // a characteristic's value: what the last write left on it
    fun bleWritesToAPreferredServiceOverAnUnknownOneFoundFirst() {
        // KeptGatt returns services in the order given, so the unknown service is found first.
        val unknown = BlePrinterStandIn.service("0000abcd-0000-1000-8000-00805f9b34fb")
        val preferred = BlePrinterStandIn.service("0000ffe0-0000-1000-8000-00805f9b34fb")
        BlePrinterStandIn(till.adapter, listOf(unknown, preferred))
        // The payload is the two bytes of "Hi", which the assertion that follows expects on the
        // preferred characteristic.
        assertResolved(till.call("sendBle", BlePrinterStandIn.ADDRESS, "SGk=", 5000))
        assertArrayEquals("Hi".toByteArray(), preferred.characteristics[0].value)
        assertNull(unknown.characteristics[0].value)
    }
}
