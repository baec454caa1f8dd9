// Stands in for a printer device: a bonded Bluetooth Classic printer made of Robolectric's shadows,
// beside a bonded BLE-only device; it keeps what is written to its RFCOMM socket.
package today.kesh.printer.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

class ClassicPrinterStandIn(adapter: BluetoothAdapter) {
    private val received = ByteArrayOutputStream()

    init {
        val printer = adapter.getRemoteDevice(ADDRESS)
        shadowOf(printer).setName("Kesh Classic")
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val band = adapter.getRemoteDevice(BLE_ONLY_ADDRESS)
        shadowOf(band).setName("Kesh Band")
        shadowOf(band).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(adapter).setBondedDevices(setOf(printer, band))

        // The socket is a pipe: it is read while the send runs, until the sender is gone.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(SPP)).outputStreamSink
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val count = sink.read(buffer)
                    if (count < 0) break
                    synchronized(received) { received.write(buffer, 0, count) }
                }
            } catch (_: IOException) {
            }
        }
    }

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val BLE_ONLY_ADDRESS = "00:11:22:33:44:66"
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
