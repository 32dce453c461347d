package app.planb.vpn.desktop

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ApiTest {
    private fun fetch(status: Int, body: String): Answer = TestServer("/api/v1/config" to { _ -> json(status, body) }).use {
        System.setProperty("planb.api", it.base + "/api/v1/config")
        runBlocking { Api.fetch(" ab cd ", "device-1") }
    }

    @Test
    fun `refusals map to their messages and only 404 is gone`() {
        assertEquals(Answer.Refused("msg_code_in_use"), fetch(409, "{}"))
        assertEquals(Answer.Refused("msg_code_disabled"), fetch(403, ""))
        assertEquals(Answer.Refused("msg_code_gone", gone = true), fetch(404, ""))
        assertEquals(Answer.Refused("msg_too_often"), fetch(429, ""))
        assertEquals(Answer.Refused("msg_server_error"), fetch(502, ""))
    }

    @Test
    fun `the code is sent cleaned and the transports are parsed with their defaults`() {
        var query = ""
        val body = """
            {"name": "N", "revision": "7",
             "vless": {"uuid": "v", "host": "h.example", "port": 443, "pbk": "k", "sid": "s"},
             "xhttp": {"uuid": "x", "host": "h.example", "port": 8443, "pbk": "k", "sid": "s",
                       "addrs": ["10.0.0.1", "not-an-ip", "1.2.3", "300.1.1.1", "10.0.0.2"]}}
        """.trimIndent()
        val answer = TestServer("/api/v1/config" to { ex -> query = ex.requestURI.query; json(200, body) }).use {
            System.setProperty("planb.api", it.base + "/api/v1/config")
            runBlocking { Api.fetch(" ab cd ", "device-1") }
        }
        assertEquals("code=ABCD&device=device-1", query)
        val access = (answer as Answer.Ok).access
        assertEquals("7", access.revision)
        assertEquals(Vless("v", "h.example", 443, "h.example", "k", "s", "xtls-rprx-vision"), access.vless)
        val x = access.xhttp!!
        assertEquals(listOf(8443), x.ports)
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), x.addrs)
        assertEquals(listOf("h.example", "/", "safari", "auto"), listOf(x.sni, x.path, x.fp, x.mode))

        // Without a uuid or a port a transport is absent.
        val bare = fetch(200, """{"name": "N", "revision": "8", "vless": {"uuid": "", "port": 443}, "xhttp": {"uuid": "x"}}""")
        assertNull((bare as Answer.Ok).access.vless)
        assertNull(bare.access.xhttp)
    }

    @Test
    fun `no network when neither the server nor the fallback addresses answer`() {
        System.setProperty("planb.api", "http://127.0.0.1:1/api/v1/config")
        System.setProperty("planb.fallbacks", "127.0.0.9")
        try {
            assertEquals(Answer.NoNetwork("msg_no_network"), runBlocking { Api.fetch("ABCD", "device-1") })
        } finally {
            System.clearProperty("planb.fallbacks")
        }
    }
}
