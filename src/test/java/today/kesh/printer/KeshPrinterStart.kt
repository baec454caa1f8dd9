package today.kesh.printer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import today.kesh.printer.stubs.BlePrinterStandIn
import today.kesh.printer.stubs.ClassicPrinterStandIn
import today.kesh.printer.stubs.KeptGatt
import today.kesh.printer.stubs.KeptUsbConnection
import today.kesh.printer.stubs.UsbPrinterStandIn

/**
 * Starts KeshPrinter as Expo's runtime does, beside the stand-in printers, and makes the one call
 * that -Dcall names, e.g. -Dcall="sendBluetooth 00:11:22:33:44:55 SGVsbG8K 3000": whole numbers go
 * as Int, the rest as strings. It prints how the promise settled and what the printer received.
 * Run by name only (see the README): the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptGatt::class, KeptUsbConnection::class])
class KeshPrinterStart {
    @Test
    fun start() {
        val till = Till()
        val printers = mapOf(
            "sendBluetooth" to ClassicPrinterStandIn(till.adapter)::received,
            "sendBle" to BlePrinterStandIn(till.adapter)::received,
            "sendUsb" to UsbPrinterStandIn(till.application)::received,
        )
        // With no property set, it reads the connections constant. Words are split on any run of
        // whitespace.
        val words = System.getProperty("call", "connections").trim().split(Regex("\\s+"))
        val name = words.first()
        // connections is a constant, not a function, so it is read and the run ends here.
        if (name == "connections") return println("connections: ${till.constant(name)}")

        // A port or timeout such as 9100 or 3000 becomes an Int. Addresses and Base64 stay
        // strings, unless a word is made only of digits.
        println("$name: ${till.call(name, *words.drop(1).map<String, Any> { it.toIntOrNull() ?: it }.toTypedArray())}")
        // The bytes are shown as text, decoded as UTF-8 by Kotlin's String(ByteArray).
        printers[name]?.invoke()?.let { println("the printer received ${it.size} bytes: ${String(it)}") }
    }
}
