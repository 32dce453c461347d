/*
 * Makes HTTPS requests to a chosen IP address while presenting and verifying the fixed API host
 * name, so the server can be reached without resolving it. `get` connects, completes the TLS
 * handshake, writes an HTTP/1.0 request and parses the status and headers with `line`. It then
 * returns a `Reply` positioned at the start of the body. The caller owns that `Reply` and must
 * close it.
 */
package app.planb.vpn.desktop

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object Net {
    const val HOST = "api.vpnservice.example"
    const val OLD_HOST = "vpn.legacy-service.example"
    const val TUNNEL_HOST = "vpnservice.example"

    /**
     * A comma-separated system property replaces the two built-in addresses, and because this is a
     * getter it is read again on every call.
     */
    private val BUILTIN get() = System.getProperty("planb.fallbacks")?.split(",") ?: listOf("203.0.113.10", "203.0.113.11")

    /** Known server addresses: the stored ones first, then the built-in ones, without repeats. */
    fun fallbacks(): List<String> = ((Store.xhttp?.addrs ?: emptyList()) + BUILTIN).distinct()

    /**
     * Sends a GET for [path] to [ip] over TLS, verifying the certificate against [HOST],
     * and returns once the response headers have been read.
     */
    fun get(ip: String, path: String, timeoutMs: Int = 10_000): Reply {
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(ip, 443), timeoutMs)
            raw.soTimeout = timeoutMs
            // Passing `true` ties the raw socket's lifetime to the TLS socket, so closing one
            // closes both.
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, HOST, 443, true) as SSLSocket
            // With the "HTTPS" endpoint check, the certificate must match `HOST` even though the
            // connection goes to a bare IP, and SNI carries the same name.
            ssl.sslParameters = ssl.sslParameters.apply {
                endpointIdentificationAlgorithm = "HTTPS"
                serverNames = listOf(SNIHostName(HOST))
            }
            ssl.startHandshake()
            val os = ssl.outputStream
            os.write(
                ("GET $path HTTP/1.0\r\nHost: $HOST\r\nAccept: */*\r\nUser-Agent: PlanB-VPN-Desktop/1.4.6\r\nConnection: close\r\n\r\n")
                    .toByteArray(Charsets.US_ASCII)
            )
            os.flush()
            val input = BufferedInputStream(ssl.inputStream)
            // The status is the second space-separated token, so "HTTP/1.1 200 OK" gives 200.
            val status = line(input).split(" ").getOrNull(1)?.toIntOrNull() ?: error("ответ без статуса")
            var length = -1L
            while (true) {
                val h = line(input)
                // The blank line ends the headers and leaves `input` at the body. `length` stays
                // -1 if no usable Content-Length was seen.
                if (h.isEmpty()) return Reply(status, length, input, ssl)
                val i = h.indexOf(':')
                if (i > 0 && h.substring(0, i).trim().equals("Content-Length", ignoreCase = true)) {
                    length = h.substring(i + 1).trim().toLongOrNull() ?: -1L
                }
            }
        } catch (e: Exception) {
            // On success the socket belongs to the returned `Reply`; on failure it is closed here
            // before rethrowing.
            runCatching { raw.close() }
            throw e
        }
    }

    /** An HTTP response whose body is still being read from the open socket. */
    class Reply(val status: Int, val length: Long, val body: InputStream, private val socket: Socket) : Closeable {
        /**
         * The request asked for `Connection: close`, so reading to end of stream yields the whole
         * body.
         */
        fun text(): String = body.bufferedReader(Charsets.UTF_8).use { it.readText() }

        override fun close() {
            runCatching { socket.close() }
        }
    }

    /** Reads one header line, dropping the CR and LF. */
    private fun line(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            // A line cut short by end of stream is returned as is, but end of stream before any
            // byte is an error.
            if (b < 0) {
                if (sb.isEmpty()) error("соединение закрыто")
                break
            }
            if (b == '\n'.code) break
            // Each byte becomes one char, so non-ASCII header bytes are not decoded as UTF-8.
            if (b != '\r'.code) sb.append(b.toChar())
            if (sb.length > 8192) error("слишком длинная строка заголовка")
        }
        return sb.toString()
    }
}
