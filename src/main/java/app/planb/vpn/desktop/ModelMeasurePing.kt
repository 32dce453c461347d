/*
 * Returns the fastest of three TCP connects to the server port, each with a 2.5 s timeout, in
 * milliseconds, or -1 when Store.xhttp is null or all attempts fail.
 */
package app.planb.vpn.desktop

import java.net.InetSocketAddress
import java.net.Socket

fun measurePing(): Int {
    val x = Store.xhttp ?: return -1
    return (1..3).mapNotNull {
        runCatching {
            val t = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(Core.serverIp, x.port), 2500) }
            ((System.nanoTime() - t) / 1_000_000).toInt()
        }.getOrNull()
    }.minOrNull() ?: -1
}
