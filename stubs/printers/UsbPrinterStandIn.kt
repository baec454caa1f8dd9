// Stands in for a printer device: a USB printer-class device made of Robolectric's shadows, with a
// bulk OUT endpoint and a product name; with KeptUsbConnection as a shadow, every bulk transfer is kept.
package today.kesh.printer.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

class UsbPrinterStandIn(context: Context, granted: Boolean = true) {
    private val received = ByteArrayOutputStream()

    init {
        val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val printing = UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
            .apply { setEndpoints(arrayOf(endpoint)) }
        val configuration = UsbConfiguration(1, "Kesh", 0, 50).apply { setInterfaces(arrayOf(printing)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x04b8, 0x0202, 0, 0, 0, "Kesh", "Kesh USB", "1.0",
            arrayOf(configuration), "KESH0001", false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        KeptUsbConnection.sink = received
    }

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }

    companion object {
        const val ADDRESS = "04b8:0202"
    }
}

/** Robolectric's USB connection, keeping what each bulk transfer sends where it drops what is unread. */
@Implements(UsbDeviceConnection::class)
class KeptUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Every call takes all length bytes from the start of the buffer and reports them as sent,
     * whatever the endpoint and timeout. Android's bulkTransfer can send fewer bytes or return a
     * negative value on failure.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        synchronized(sink) { sink.write(buffer, 0, length) }
        return length
    }

    companion object {
        // The stand-in printer that is plugged in now.
        var sink = ByteArrayOutputStream()
    }
}
