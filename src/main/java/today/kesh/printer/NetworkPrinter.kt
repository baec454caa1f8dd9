package today.kesh.printer

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Raw-TCP transport for the receipt printer.
 *
 * The bytes are written as they are to the given host and port, and the write side
 * is shut down so the printer sees the end of the job.
 */
internal object NetworkPrinter {
    fun send(host: String, port: Int, bytes: ByteArray, timeoutMs: Int, settle: Settle) {
        try {
            Socket().use { socket ->
                socket.tcpNoDelay = true
                // Bounds blocking reads; the connect has its own timeout below.
                socket.soTimeout = timeoutMs
                // A connect that runs past timeoutMs throws SocketTimeoutException, reported as
                // ERR_PRINTER_TIMEOUT.
                socket.connect(InetSocketAddress(host, port), timeoutMs)

                val out = socket.getOutputStream()
                out.write(bytes)
                out.flush()

                // Close the write side: the printer reads to EOF.
                socket.shutdownOutput()
            }
            // Resolves only after use has closed the socket; an IOException from that close
            // rejects instead.
            settle.resolve(null)
        } catch (e: SocketTimeoutException) {
            settle.reject("ERR_PRINTER_TIMEOUT", e.message)
        } catch (e: NoRouteToHostException) {
            settle.reject("ERR_PRINTER_UNREACHABLE", e.message)
        } catch (e: UnknownHostException) {
            // An unresolvable host name surfaces from connect as this exception.
            settle.reject("ERR_PRINTER_UNREACHABLE", e.message)
        } catch (e: ConnectException) {
            // A refused connection means the host answered but nothing listens on
            // the port.
            val refused = e.message?.contains("refused", ignoreCase = true) == true
            settle.reject(
                if (refused) "ERR_PRINTER_REFUSED" else "ERR_PRINTER_UNREACHABLE",
                e.message,
            )
        } catch (e: IOException) {
            // Must stay after the IOException subclasses above, or their specific codes would
            // never be reported.
            settle.reject("ERR_PRINTER_FAILED", e.message)
        } catch (e: SecurityException) {
            settle.reject("ERR_PRINTER_FAILED", e.message)
        } catch (e: IllegalArgumentException) {
            // A host or port out of range.
            settle.reject("ERR_PRINTER_INPUT", e.message)
        }
    }
}
