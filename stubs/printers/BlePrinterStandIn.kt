// Stands in for a printer device: a BLE printer made of Robolectric's shadows. It advertises its
// name, accepts the GATT connection and offers its services; with KeptGatt as a shadow, every piece
// written to it is kept.
package today.kesh.printer.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.ByteArrayOutputStream
import java.util.UUID

@Suppress("DEPRECATION") // ScanResult(device, record, rssi, time): the form Robolectric delivers
class BlePrinterStandIn(private val adapter: BluetoothAdapter, services: List<BluetoothGattService> = listOf(service(PRINT_SERVICE))) {
    private val device = adapter.getRemoteDevice(ADDRESS)

    init {
        shadowOf(device).setName("Kesh BLE")
        advertise()
        // The printer answers a connection once the caller's connectGatt has returned.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            services.forEach(shadowOf(gatt)::addDiscoverableService)
            Shadow.extract<KeptGatt>(gatt).offered = services
            Handler(Looper.getMainLooper()).post {
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            }
        }
    }

    /** Advertises, as a printer does again and again while the scan runs. */
    fun advertise() =
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))

    fun received(): ByteArray =
        shadowOf(device).bluetoothGatts.fold(ByteArrayOutputStream()) { all, gatt ->
            all.apply { write(Shadow.extract<KeptGatt>(gatt).written.toByteArray()) }
        }.toByteArray()

    companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        const val PRINT_SERVICE = "000018f0-0000-1000-8000-00805f9b34fb"

        /** A service with one characteristic, writable unless [properties] says otherwise. */
        fun service(uuid: String, properties: Int = BluetoothGattCharacteristic.PROPERTY_WRITE) =
            BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(
                    BluetoothGattCharacteristic(
                        UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"),
                        properties,
                        BluetoothGattCharacteristic.PERMISSION_WRITE,
                    ),
                )
            }
    }
}

/**
 * Robolectric's GATT client, keeping every piece written where it keeps only the last, and giving the
 * services in the order the printer offers them where Robolectric's set has no order.
 */
@Implements(BluetoothGatt::class)
class KeptGatt : ShadowBluetoothGatt() {
    val written = ByteArrayOutputStream()
    var offered: List<BluetoothGattService> = emptyList()

    @Implementation
    override fun getServices(): List<BluetoothGattService> = offered

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        // Kept before the write, whose answer starts the next piece at once.
        written.write(value)
        return super.writeCharacteristic(characteristic, value, writeType)
    }
}
