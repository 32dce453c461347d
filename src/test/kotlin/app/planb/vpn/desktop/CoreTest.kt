package app.planb.vpn.desktop

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoreTest {
    private val x = Xhttp("x", "h", 8443, listOf(8443, 8444), "s", "k", "i", "/p", "safari", "auto")
    private val v = Vless("v", "h", 443, "s", "k", "i", "xtls-rprx-vision")

    private fun config(method: String, xhttp: Xhttp? = x, vless: Vless? = v, apps: List<String>? = null): JsonObject =
        JsonParser.parseString(Core.config(method, xhttp, vless, "198.51.100.7", null, apps)).asJsonObject

    private fun JsonObject.tags() = getAsJsonArray("outbounds").map { it.asJsonObject["tag"].asString }

    @Test
    fun `the method picks the transports, and without one there is no config`() {
        assertEquals(listOf("px-xhttp-8443", "px-xhttp-8444", "direct"), config("xhttp").tags())
        assertEquals(listOf("px-reality", "direct"), config("reality").tags())
        assertEquals(listOf("px-xhttp-8443", "px-xhttp-8444", "px-reality", "direct"), config("auto").tags())
        assertNull(Core.config("xhttp", null, v, "198.51.100.7", null))
        assertNull(Core.config("reality", x, null, "198.51.100.7", null))
    }

    @Test
    fun `several outbounds go through the balancer, one goes direct`() {
        val many = config("xhttp")
        val routing = many.getAsJsonObject("routing")
        assertEquals("pick", routing.getAsJsonArray("rules")[0].asJsonObject["balancerTag"].asString)
        val balancer = routing.getAsJsonArray("balancers")[0].asJsonObject
        assertEquals(listOf("px-xhttp-8443", "px-xhttp-8444"), balancer.getAsJsonArray("selector").map { it.asString })
        assertTrue(many.has("observatory"))

        val one = config("reality")
        assertEquals("px-reality", one.getAsJsonObject("routing").getAsJsonArray("rules")[0].asJsonObject["outboundTag"].asString)
        assertFalse(one.getAsJsonObject("routing").has("balancers"))
        assertFalse(one.has("observatory"))
    }

    @Test
    fun `with chosen apps the tunnel address and DNS come first, then the apps, the rest direct`() {
        val rules = config("reality", apps = listOf("Telegram.exe")).getAsJsonObject("routing").getAsJsonArray("rules")
            .map { it.asJsonObject }
        assertEquals(4, rules.size)
        assertEquals("${Core.INNER}/32", rules[0].getAsJsonArray("ip")[0].asString)
        assertEquals("53", rules[1]["port"].asString)
        assertEquals("Telegram.exe", rules[2].getAsJsonArray("process")[0].asString)
        assertEquals("direct", rules[3]["outboundTag"].asString)
        assertTrue(rules.take(3).all { it["outboundTag"].asString == "px-reality" })
        // An empty choice is the whole tunnel.
        assertEquals(1, config("reality", apps = emptyList()).getAsJsonObject("routing").getAsJsonArray("rules").size())
    }

    @Test
    fun `public ranges leave out private networks and the server`() {
        assertEquals(
            listOf(
                "1.0.0.0-8.8.8.7", "8.8.8.9-9.255.255.255", "11.0.0.0-126.255.255.255", "128.0.0.0-169.253.255.255",
                "169.255.0.0-172.15.255.255", "172.32.0.0-192.167.255.255", "192.169.0.0-223.255.255.255",
            ),
            Core.publicRanges("8.8.8.8"),
        )
        val plain = Core.publicRanges("vpn.example")
        assertEquals(plain, Core.publicRanges("10.1.2.3"))
        assertEquals(plain, Core.publicRanges("10.1"))
        assertEquals("1.0.0.0-9.255.255.255", plain.first())
    }
}
