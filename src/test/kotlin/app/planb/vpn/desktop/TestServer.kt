package app.planb.vpn.desktop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** An in-process HTTP server for the tests: each path answers what its handler gives. */
class TestServer(vararg routes: Pair<String, (HttpExchange) -> Pair<Int, ByteArray>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        for ((path, handler) in routes) server.createContext(path) { ex ->
            val (status, body) = handler(ex)
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun json(status: Int, text: String) = status to text.toByteArray()

/** Waits for a condition that the program's coroutines bring about. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(50)
    }
}

/** A code's settings as the config API answers them. */
fun access(revision: String, xhttp: Boolean = true) = """
    {"name": "Test", "revision": "$revision",
     "vless": {"uuid": "u-1", "host": "127.0.0.1", "port": 8445, "pbk": "k", "sid": "s"},
     "xhttp": ${if (xhttp) """{"uuid": "u-2", "host": "127.0.0.1", "port": 8443, "ports": [8443, 8444], "pbk": "k", "sid": "s"}""" else "null"}}
""".trimIndent()
