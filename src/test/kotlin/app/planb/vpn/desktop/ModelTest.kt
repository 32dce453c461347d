package app.planb.vpn.desktop

import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The jobs through Model, against in-process servers; Model's coroutines run on Swing's Main. */
class ModelTest {
    @BeforeEach
    fun fresh() {
        Store.forget()
        Store.disclosed = true
        Store.killSwitch = false; Store.appsOnly = false
    }

    private fun serve(vararg routes: Pair<String, (com.sun.net.httpserver.HttpExchange) -> Pair<Int, ByteArray>>) =
        TestServer(*routes).also {
            System.setProperty("planb.api", it.base + "/api/v1/config")
            System.setProperty("planb.diag", it.base + "/api/v1/diag")
        }

    @Test
    fun `an accepted code is stored with its settings`() {
        serve("/api/v1/config" to { _ -> json(200, access("r1")) }).use {
            val model = Model()
            model.enter(" demo-1 ")
            waitFor { !model.busy }
            assertTrue(model.hasCode)
            assertEquals("DEMO-1", Store.code)
            assertEquals("r1", Store.revision)
            assertEquals(listOf(8443, 8444), Store.xhttp?.ports)
            assertNull(model.message)
        }
    }

    @Test
    fun `a refused code shows why and is not stored`() {
        serve("/api/v1/config" to { _ -> json(409, "") }).use {
            val model = Model()
            model.enter("demo-1")
            waitFor { !model.busy }
            assertFalse(model.hasCode)
            assertNull(Store.code)
            assertEquals(str("msg_code_in_use"), model.message)
        }
    }

    @Test
    fun `a code that is gone is forgotten at start`() {
        Store.code = "OLD-1"
        Store.xhttp = Xhttp("u", "127.0.0.1", 8443, listOf(8443), "s", "k", "s", "/", "safari", "auto")
        serve("/api/v1/config" to { _ -> json(404, "") }).use {
            val model = Model()
            waitFor { !model.hasCode }
            assertNull(Store.code)
            assertNull(Store.xhttp)
            assertEquals(str("msg_code_gone"), model.message)
            assertTrue(Store.disclosed)
        }
    }

    @Test
    fun `the log is sent and its number shown`() {
        Store.code = "DEMO-1"
        var sent = ""
        serve(
            "/api/v1/config" to { _ -> json(200, access("r1")) },
            "/api/v1/diag" to { ex ->
                sent = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                json(200, """{"id": "DEMO-1_42.txt"}""")
            },
        ).use {
            System.setProperty("planb.inner", "127.0.0.1")
            val model = Model()
            model.sendDiag()
            waitFor(40_000) { !model.sending }
            assertEquals(str("diag_sent", "42"), model.message)
            assertTrue(sent.contains("===== app.log ====="))
        }
    }

    @Test
    fun `a new revision found on showing the window is pushed into the live tunnel`() {
        var revision = "r1"
        serve("/api/v1/config" to { _ -> json(200, access(revision, xhttp = revision == "r1")) }).use {
            val model = Model()
            model.enter("demo-1")
            waitFor { !model.busy }
            model.state = "on"
            revision = "r2"
            val log = File(Core.dataDir, "app.log")
            val before = log.readLines().size
            model.refreshIfStale()
            // The new settings hold no transport for this method: the push finds no config, stops
            // the tunnel and connects anew, which says so.
            waitFor { model.state == "off" && !model.busy }
            assertEquals("r2", Store.revision)
            assertTrue(log.readLines().drop(before).any { it.contains("настройки на сервере сменились") })
            assertEquals(str("msg_no_backup"), model.message)
        }
    }

    @Test
    fun `other addresses stay open when the chosen apps keep the kill switch off`() {
        Store.xhttp = Xhttp("u", "h", 8443, listOf(8443), "s", "k", "s", "/", "safari", "auto", listOf("127.0.0.9", "127.0.0.1"))
        Store.killSwitch = true; Store.appsOnly = true; Store.apps = listOf("Telegram.exe")
        Core.serverIp = "127.0.0.9"
        val hasOther = Model::class.java.getDeclaredMethod("getHasOtherAddresses").apply { isAccessible = true }
        assertTrue(hasOther.invoke(Model()) as Boolean)
    }

    @Test
    fun `the ping is the connect time to the server's port, or none`() {
        Core.serverIp = "127.0.0.1"
        ServerSocket(0).use { far ->
            Store.xhttp = Xhttp("u", "h", far.localPort, listOf(far.localPort), "s", "k", "s", "/", "safari", "auto")
            val ping = runBlocking { Model().measurePing() }
            assertTrue(ping != null && ping >= 0)
        }
        // The port is closed now.
        assertNull(runBlocking { Model().measurePing() })
    }
}
