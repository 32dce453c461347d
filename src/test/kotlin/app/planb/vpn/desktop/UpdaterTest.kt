package app.planb.vpn.desktop

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class UpdaterTest {
    private val installer = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }

    @Test
    fun `check answers only a newer version, compared by numbers`() {
        var newest = ""
        var query = ""
        TestServer("/api/v1/update" to { ex ->
            query = ex.requestURI.query
            json(200, """{"version": "$newest", "url": "http://x/a.exe", "sha256": "00", "size": 1, "notes": null}""")
        }).use {
            System.setProperty("planb.update", it.base + "/api/v1/update")
            newest = "1.10.0"
            assertEquals("1.10.0", runBlocking { Updater.check() }?.version)
            assertEquals(true, query.endsWith("version=1.4.6"))
            for (old in listOf("1.4.6", "1.4.5", "1.3.99")) {
                newest = old
                assertNull(runBlocking { Updater.check() })
            }
        }
    }

    @Test
    fun `download checks the size and the SHA-256`() {
        TestServer("/a.pkg" to { _ -> 200 to installer }).use {
            val progress = mutableListOf<Float>()
            val good = Update("1.5.0", it.base + "/a.pkg", sha.uppercase(), installer.size.toLong(), null)
            val file = runBlocking { Updater.download(good) { p -> progress += p } }
            assertArrayEquals(installer, file.readBytes())
            assertEquals(1f, progress.last())

            val bad = good.copy(sha256 = "0".repeat(64))
            assertThrows(IllegalStateException::class.java) { runBlocking { Updater.download(bad) {} } }
            assertFalse(File(Core.dataDir, "a.pkg").exists())
        }
    }
}
