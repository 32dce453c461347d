/*
 * Supplies what a desktop VPN client needs around its tunnel core: a data folder, the physical
 * uplink interface, name lookups that avoid the tunnel, the core's JSON configuration and a
 * liveness check. The platform is read once from os.name, and isWindows then picks the data
 * folder, the launcher and the tunnel name, and whether outbound sockets are bound by interface
 * name (sockopt) or by source IP (sendThrough). config takes an Uplink from uplink() together with
 * the server address. waitUp polls launcher.running() and probe() until the tunnel answers.
 * serverIp is shared mutable state: uplink() routes toward it and probe accepts a reply that
 * equals it.
 */
package app.planb.vpn.desktop

import com.google.gson.GsonBuilder
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object Core {
    /**
     * Both flags are fixed at object init; an OS that is neither Windows nor macOS takes the
     * non-Windows (macOS) branch everywhere.
     */
    val isMac = System.getProperty("os.name").lowercase().startsWith("mac")
    val isWindows = System.getProperty("os.name").lowercase().startsWith("windows")

    /**
     * Every non-Windows system gets the macOS Library path; the result of mkdirs is ignored, so a
     * folder that cannot be created only shows up when a file is written.
     */
    val dataDir: File = (
        if (isWindows)
            File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "Plan B VPN")
        else
            File(System.getProperty("user.home"), "Library/Application Support/Plan B VPN")
        ).apply { mkdirs() }

    /**
     * waitUp asks this launcher whether the tunnel process is still running, so it can stop
     * polling early.
     */
    val launcher: Launcher = if (isWindows) WinService else MacService

    /** Публичные DNS-серверы для прямого резолва в обход туннеля. */
    private val bypassDns = listOf("77.88.8.8", "77.88.8.1")

    /**
     * config uses this name for the TUN inbound, and uplink() and netSignature exclude it so the
     * tunnel is never mistaken for the physical uplink.
     */
    val tunName = if (isWindows) "Plan B VPN" else "utun217"

    /**
     * Volatile because probe reads it on the IO dispatcher while other code may replace it; probe
     * treats a reply equal to this value as traffic leaving through the server.
     */
    @Volatile
    var serverIp = "203.0.113.10"

    /** Адрес внутри туннеля. */
    internal val INNER: String get() = System.getProperty("planb.inner", "10.9.0.1")

    /** Первый IPv4-адрес [host]; при ошибке — сам [host]. */
    suspend fun resolve(host: String): String = withContext(Dispatchers.IO) {
        // first{} throws when the host has only IPv6 records, and runCatching then returns host
        // unchanged, so the caller may get back a hostname rather than dotted IPv4.
        runCatching { InetAddress.getAllByName(host).first { it.address.size == 4 }.hostAddress }
            .getOrDefault(host)
    }

    /**
     * Windows: резолвит домен напрямую через [bypassDns] с адреса [from].
     * Возвращает первый IPv4 или null, если ни один сервер не ответил.
     */
    suspend fun resolveDirect(host: String, from: String?): String? = withContext(Dispatchers.IO) {
        // Returns null at once, with no network I/O, on macOS or when no source address is known.
        if (!isWindows || from == null) return@withContext null
        // Servers are tried in list order and the first non-null answer wins; a timeout or socket
        // error on one server just moves on to the next.
        for (dns in bypassDns) {
            runCatching { queryA(host, dns, from) }
                .getOrNull()
                ?.let { return@withContext it }
        }
        null
    }

    /** Один UDP-запрос A-записи к [server], исходящий с [from]; возвращает первый IPv4 из ответа. */
    private fun queryA(host: String, server: String, from: String): String? {
        // A random 16-bit id that the reply must echo, so stray datagrams are rejected.
        val id = Random.nextInt(0x10000)
        val q = java.io.ByteArrayOutputStream()
        // The header puts the id big-endian into the first two bytes, followed by fixed flag and
        // count bytes for a single question.
        q.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written length-prefixed, so "a.bc" becomes 1,'a',2,'b','c'; an empty label
        // (a trailing dot or "a..b") or one over 63 bytes makes the whole lookup return null.
        for (label in host.split('.')) {
            val b = label.toByteArray()
            if (b.isEmpty() || b.size > 63) return null
            q.write(b.size); q.write(b)
        }
        q.write(byteArrayOf(0, 0, 1, 0, 1)) // завершение имени, тип A, класс IN
        val packet = q.toByteArray()
        // Binding to from sends the query through that local address's interface rather than the
        // tunnel's route; port 0 lets the OS choose the source port.
        val buf = DatagramSocket(InetSocketAddress(from, 0)).use { sock ->
            sock.soTimeout = 2000
            sock.send(DatagramPacket(packet, packet.size, InetAddress.getByName(server), 53))
            // A reply longer than 512 bytes is cut to fit, and the bounds checks below then return
            // null instead of reading past the data.
            val bytes = ByteArray(512)
            val p = DatagramPacket(bytes, bytes.size)
            sock.receive(p)
            // Bytes are widened to unsigned ints so that values of 0x80 and above compare and
            // shift correctly.
            IntArray(p.length) { bytes[it].toInt() and 0xFF }
        }
        // Both id bytes must match the query, and the reply must hold at least the 12-byte header.
        if (buf.size < 12 || buf[0] != (packet[0].toInt() and 0xFF) || buf[1] != (packet[1].toInt() and 0xFF))
            return null
        if (buf[3] and 0x0F != 0) return null // RCODE: 0 — ОК, 3 — NXDOMAIN и т.п.
        // Parsing starts right after the 12-byte header.
        var pos = 12
        // Moves pos past one name: a zero byte ends it, a byte with both top bits set starts a
        // two-byte compression pointer that also ends it, and any other byte is a label length to
        // skip; returns false on running off the buffer.
        fun skipName(): Boolean {
            while (true) {
                if (pos >= buf.size) return false
                val len = buf[pos]
                if (len == 0) { pos++; return true }
                if (len and 0xC0 == 0xC0) { pos += 2; return true }
                pos += 1 + len
            }
        }
        if (!skipName()) return null
        // Skips the question's type and class, 4 bytes in all.
        pos += 4
        // Answer count, read big-endian from header bytes 6 and 7.
        val answers = (buf[6] shl 8) or buf[7]
        repeat(answers) {
            // Each record has its name followed by 10 fixed bytes, with type at offsets 0–1 and
            // data length at 8–9.
            if (!skipName() || pos + 10 > buf.size) return null
            val type = (buf[pos] shl 8) or buf[pos + 1]
            val len = (buf[pos + 8] shl 8) or buf[pos + 9]
            pos += 10
            if (pos + len > buf.size) return null
            if (type == 1 && len == 4) return "${buf[pos]}.${buf[pos + 1]}.${buf[pos + 2]}.${buf[pos + 3]}"
            pos += len
        }
        // Reached when no answer held an IPv4 address.
        return null
    }

    /**
     * name and ip may each be null on their own; sockopt needs only name, and sendThrough needs
     * only ip.
     */
    data class Uplink(val name: String?, val ip: String?)

    /**
     * Основной интерфейс вне туннеля: на Windows — по исходящему адресу к серверу или маршруту
     * по умолчанию, на macOS — по `route get default`.
     */
    fun uplink(): Uplink? = runCatching {
        /**
         * Any exception gives null, and a result whose name equals tunName is dropped too.
         * Connecting a UDP socket sends nothing but makes the OS choose the route and local
         * address toward serverIp.
         */
        if (isWindows) {
            val localIp = DatagramSocket().use { it.connect(InetSocketAddress(serverIp, 443)); it.localAddress }
            // The chosen address is used unless it is the wildcard address or starts with
            // 172.19.0.
            if (localIp != null && !localIp.isAnyLocalAddress && !localIp.hostAddress.startsWith("172.19.0.")) {
                val nic = java.net.NetworkInterface.getByInetAddress(localIp)
                return@runCatching Uplink(nic?.displayName ?: nic?.name, localIp.hostAddress)
            }
            // Адрес не подошёл — берём маршрут по умолчанию мимо туннеля через PowerShell.
            val out = powershell(
                """
                [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
                ${'$'}r = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue |
                  Where-Object { ${'$'}_.InterfaceAlias -ne '$tunName' } |
                  Sort-Object { ${'$'}_.RouteMetric + (Get-NetIPInterface -InterfaceIndex ${'$'}_.ifIndex -AddressFamily IPv4).InterfaceMetric } |
                  Select-Object -First 1
                if (${'$'}r) {
                  ${'$'}ip = (Get-NetIPAddress -InterfaceIndex ${'$'}r.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue |
                    Select-Object -First 1).IPAddress
                  "UPLINK|" + ${'$'}r.InterfaceAlias + "|" + ${'$'}ip
                }
            """.trimIndent(), 20,
            )
            // Only the last line with the UPLINK| prefix counts, so any other PowerShell output is
            // ignored; with no such line the result is null.
            val line = out.lines().lastOrNull { it.startsWith("UPLINK|") } ?: return@runCatching null
            val p = line.split("|")
            // Blank fields become null, so "UPLINK|Ethernet|" gives Uplink("Ethernet", null).
            return@runCatching Uplink(p.getOrNull(1)?.trim()?.ifBlank { null }, p.getOrNull(2)?.trim()?.ifBlank { null })
        }
        /**
         * macOS: the interface name comes from the interface: line of the route output, and
         * without that line the result is null.
         */
        val out = ProcessBuilder("route", "-n", "get", "default").redirectErrorStream(true).start()
            .inputStream.bufferedReader().readText()
        val name = Regex("""interface:\s*(\S+)""").find(out)?.groupValues?.get(1) ?: return@runCatching null
        /**
         * The address lookup has its own runCatching, so if it fails the name is kept and ip is
         * null.
         */
        Uplink(name, runCatching {
            java.net.NetworkInterface.getByName(name)?.inetAddresses?.toList()
                ?.firstOrNull { it is java.net.Inet4Address }?.hostAddress
        }.getOrNull())
    }.getOrNull()?.takeIf { it.name != tunName }

    /** Сетевая сигнатура интерфейсов — меняется только при смене сети. */
    fun netSignature(): String = runCatching {
        java.net.NetworkInterface.networkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.name.startsWith("utun")
                && !(it.displayName ?: "").contains("Wintun", true) && !(it.displayName ?: "").contains(tunName, true) }
            .flatMap { nic -> nic.inetAddresses.toList().filterIsInstance<java.net.Inet4Address>()
                .map { it.hostAddress }.filter { !it.startsWith("172.19.0.") }.map { "${nic.name}=$it" } }
            .sorted().joinToString(",")
    }.getOrDefault("")

    /** Windows: выполняет команду PowerShell с таймаутом и возвращает её вывод. */
    fun powershell(command: String, seconds: Long): String {
        // The script goes in as -EncodedCommand, so its quotes and line breaks need no escaping; a
        // line muting progress output is prepended.
        val proc = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand",
            encode("\$ProgressPreference = 'SilentlyContinue'\n$command"),
        ).redirectErrorStream(true).start()
        val out = StringBuilder()
        // Output is drained on its own thread so a chatty process cannot block on a full pipe
        // while waitFor is waiting.
        val reader = Thread { runCatching { out.append(proc.inputStream.bufferedReader().readText()) } }
        reader.start()
        // On timeout the process is killed, and the join below waits at most 2 s for the reader,
        // so the returned text may be partial or empty.
        if (!proc.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS)) proc.destroyForcibly()
        reader.join(2000)
        return out.toString()
    }

    /**
     * Base64 of the UTF-16LE bytes, the form PowerShell's -EncodedCommand takes.
     */
    fun encode(command: String): String =
        Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_16LE))

    // --- конфиг ядра ---

    /** JSON-конфиг: исходящие по [method], TUN-вход и маршрутизация; null — если подходящих способов нет. */
    fun config(
        method: String,
        xhttp: Xhttp?,
        vless: Vless?,
        serverIp: String,
        up: Uplink?,
        apps: List<String>? = null, // выбранные пользователем приложения
    ): String? {
        // method "reality" keeps only VLESS, "xhttp" keeps only XHTTP, and any other value keeps
        // both; each XHTTP port becomes its own outbound tagged px-xhttp-<port>.
        val outbounds = mutableListOf<Map<String, Any>>()
        if (method != "reality" && xhttp != null) xhttp.ports.forEach { outbounds += xhttpOutbound(xhttp, it, serverIp, up) }
        if (method != "xhttp") vless?.let { outbounds += vlessOutbound(it, serverIp, up) }
        if (outbounds.isEmpty()) return null // сервер без нужного способа
        // Tags are taken before direct is appended, so the balancer and observatory never select
        // direct.
        val tags = outbounds.map { it["tag"] as String }
        val only = apps?.takeIf { it.isNotEmpty() }
        outbounds += mapOf("protocol" to "freedom", "tag" to "direct", "streamSettings" to sockopt(up)) + sendThrough(up)

        // Ports [443, 8443] give two tags and route through balancer "pick"; a single tag routes
        // straight to that outbound.
        val vpn = if (tags.size > 1) mapOf("balancerTag" to "pick") else mapOf("outboundTag" to tags.first())
        // По приложениям: адрес туннеля, DNS и выбранные процессы идут в VPN, остальное из TUN — напрямую.
        val rules = when {
            // Rules match in order, first match wins: the INNER address, UDP port 53, the chosen
            // processes, then everything else from TUN goes direct. Moving the last rule up would
            // send all traffic direct.
            only == null -> listOf(mapOf("type" to "field", "inboundTag" to listOf("tun-in")) + vpn)
            else -> listOf(
                (mapOf("type" to "field", "ip" to listOf("$INNER/32")) + vpn),
                (mapOf("type" to "field", "network" to "udp", "port" to "53") + vpn),
                mapOf("type" to "field", "inboundTag" to listOf("tun-in"), "process" to only) + vpn,
                mapOf("type" to "field", "inboundTag" to listOf("tun-in")) + mapOf("outboundTag" to "direct"),
            )
        }

        // AsIs routes on whatever the rules see, without resolving domains first.
        val routing = mutableMapOf<String, Any>("domainStrategy" to "AsIs", "rules" to rules)
        // leastPing picks the tag with the lowest measured latency and uses the first tag as
        // fallback when none has a result.
        if (tags.size > 1) routing["balancers"] = listOf(
            mapOf("tag" to "pick", "selector" to tags, "strategy" to mapOf("type" to "leastPing"), "fallbackTag" to tags.first()),
        )

        // routeOnly is true only in per-app mode: sniffed domains are used for matching without
        // rewriting the destination.
        val root = mutableMapOf<String, Any>(
            "log" to mapOf("loglevel" to if (isWindows) "info" else "warning"),
            "inbounds" to listOf(
                mapOf("tag" to "tun-in", "port" to 0, "protocol" to "tun",
                    "settings" to mapOf("name" to tunName, "MTU" to 1400),
                    "sniffing" to mapOf("enabled" to true, "destOverride" to listOf("http", "tls", "quic"),
                        "routeOnly" to (only != null)),
                ),
            ),
            "outbounds" to outbounds,
            "routing" to routing,
        )
        // Present only with a balancer; it probes the same tags every 30 s to supply the latencies
        // leastPing needs.
        if (tags.size > 1) root["observatory"] = mapOf(
            "subjectSelector" to tags,
            "probeUrl" to "https://www.google.com/generate_204",
            "probeInterval" to "30s",
            "enableConcurrency" to true,
        )
        return GsonBuilder().setPrettyPrinting().create().toJson(root)
    }

    /**
     * macOS binds sockets to the uplink by interface name; Windows binds by source IP through
     * sendThrough instead.
     */
    private fun sockopt(up: Uplink?): Map<String, Any> =
        if (isWindows || up?.name == null) emptyMap() else mapOf("sockopt" to mapOf("interface" to up.name))

    /** Windows: привязка исходящих соединений к IP uplink-интерфейса. */
    private fun sendThrough(up: Uplink?): Map<String, Any> {
        if (!isWindows || up?.ip == null) return emptyMap()
        return mapOf("sendThrough" to up.ip)
    }

    /**
     * sendThrough merges at the outbound's top level and sockopt inside streamSettings;
     * fingerprint comes from x.fp here, while the VLESS outbound uses a fixed "chrome".
     */
    private fun xhttpOutbound(x: Xhttp, port: Int, ip: String, up: Uplink?) = sendThrough(up) + mapOf(
        "tag" to "px-xhttp-$port", "protocol" to "vless",
        "settings" to mapOf("vnext" to listOf(
            mapOf("address" to ip, "port" to port,
                "users" to listOf(mapOf("id" to x.uuid, "encryption" to "none"))),
        )),
        "streamSettings" to (mapOf(
            "network" to "xhttp",
            "xhttpSettings" to mapOf(
                "path" to x.path, "mode" to x.mode,
                "xmux" to mapOf("hKeepAlivePeriod" to 10, "hMaxReusableSecs" to "600-900"),
            ),
            "security" to "reality",
            "realitySettings" to mapOf("serverName" to x.sni, "fingerprint" to x.fp,
                "publicKey" to x.pbk, "shortId" to x.sid, "spiderX" to ""),
        ) + sockopt(up)),
    )

    /**
     * A single TCP outbound tagged px-reality, on v.port, carrying v.flow.
     */
    private fun vlessOutbound(v: Vless, ip: String, up: Uplink?) = sendThrough(up) + mapOf(
        "tag" to "px-reality", "protocol" to "vless",
        "settings" to mapOf("vnext" to listOf(
            mapOf("address" to ip, "port" to v.port,
                "users" to listOf(mapOf("id" to v.uuid, "encryption" to "none", "flow" to v.flow))),
        )),
        "streamSettings" to (mapOf(
            "network" to "tcp", "security" to "reality",
            "realitySettings" to mapOf("serverName" to v.sni, "fingerprint" to "chrome",
                "publicKey" to v.pbk, "shortId" to v.sid, "spiderX" to ""),
        ) + sockopt(up)),
    )

    // --- зонд «VPN жив» ---

    /**
     * GET /ip через адрес внутри туннеля. Живым считается ответ 200, в котором виден
     * адрес туннеля или сервера.
     */
    suspend fun probe(connectMs: Int = 2000, readMs: Int = 3000): Boolean = withContext(Dispatchers.IO) {
        // Any connect, read or timeout exception is logged and gives false.
        runCatching {
            Socket().use { s ->
                s.connect(InetSocketAddress(INNER, 80), connectMs)
                s.soTimeout = readMs
                s.getOutputStream().write(
                    "GET /ip HTTP/1.1\r\nHost: status.vpn-host.example\r\nConnection: close\r\n\r\n".toByteArray()
                )
                // Reads until the peer closes; readMs bounds each blocking read, not the whole
                // response.
                val answer = s.getInputStream().readBytes().toString(Charsets.UTF_8)
                // The body is the text after the first blank line, trimmed; the check passes only
                // when the status line contains " 200 " and the body equals INNER or serverIp.
                val from = answer.substringAfter("\r\n\r\n", "").trim()
                (answer.contains(" 200 ") && (from == INNER || from == serverIp)).also { ok ->
                    if (!ok) Log.i("проверка: ответ с адреса «$from» — это не наш туннель")
                }
            }
        }.getOrElse { e ->
            Log.i("проверка: ${e.javaClass.simpleName} ${e.message ?: ""}")
            false
        }
    }

    /** Время ожидания запуска туннеля, в секундах. */
    val upTimeout: Int = if (isWindows) 90 else 30

    /**
     * Sleeps 300 ms before each try, gives up at once if the launcher stops, and probes with a 700
     * ms connect timeout. With timeoutSec 30 the deadline is now + 30000 ms, but a probe started
     * just before it can run past it by up to its timeouts.
     */
    suspend fun waitUp(timeoutSec: Int = 25): Boolean {
        val deadline = System.currentTimeMillis() + timeoutSec * 1000L
        while (System.currentTimeMillis() < deadline) {
            delay(300)
            if (!launcher.running()) return false
            if (probe(700)) return true
        }
        return false
    }

    /** Активный чужой VPN-интерфейс: имя и IPv4-адрес, или null. */
    fun otherVpn(): String? = runCatching {
        // Finds the first up interface whose name or display name matches the listed VPN patterns
        // and that has a non-loopback IPv4, skipping utun217 and "Plan B" names; the result looks
        // like "displayName (ip)".
        java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .firstOrNull {
                it.isUp && (it.name.lowercase().let { n -> n.startsWith("utun") || n.startsWith("wg") || n.contains("tap") || n.contains("wintun") }
                    || it.displayName.lowercase().let { n -> n.contains("wireguard") || n.contains("amnezia") })
                    && it.name.lowercase() != "utun217" && !it.displayName.contains("Plan B")
                    && it.inetAddresses.toList().any { a -> a is java.net.Inet4Address && !a.isLoopbackAddress }
            }?.let { "${it.displayName} (${it.inetAddresses.toList().filterIsInstance<java.net.Inet4Address>().firstOrNull()?.hostAddress})" }
    }.getOrNull()

    /** Публичные диапазоны IPv4 строками «от-до»: всё, кроме частных и служебных сетей и адреса [server]. */
    fun publicRanges(server: String): List<String> {
        fun ipToLong(ip: String) = ip.split('.').fold(0L) { acc, s -> acc * 256 + s.toLong() }
        fun longToIp(v: Long) = listOf(24, 16, 8, 0).joinToString(".") { ((v shr it) and 0xFF).toString() }
        val ranges = mutableListOf(
            ipToLong("0.0.0.0") to ipToLong("0.255.255.255"),          // unspecified
            ipToLong("10.0.0.0") to ipToLong("10.255.255.255"),
            ipToLong("127.0.0.0") to ipToLong("127.255.255.255"),      // loopback
            ipToLong("169.254.0.0") to ipToLong("169.254.255.255"),    // link-local
            ipToLong("172.16.0.0") to ipToLong("172.31.255.255"),
            ipToLong("192.168.0.0") to ipToLong("192.168.255.255"),
            ipToLong("224.0.0.0") to ipToLong("255.255.255.255"),      // multicast, reserved, broadcast
        )
        // server is added as a one-address range only if it parses and has exactly three dots;
        // hostnames are skipped.
        runCatching { ipToLong(server) }.getOrNull()
            ?.takeIf { server.count { it == '.' } == 3 }
            ?.let { v -> ranges += v to v }
        // дополнение к отсортированным исключаемым диапазонам
        val out = mutableListOf<String>()
        var pos = 0L
        for ((a, b) in ranges.sortedBy { it.first }) {
            if (a > pos) out += "${longToIp(pos)}-${longToIp(a - 1)}"
            // maxOf keeps pos from moving back when ranges overlap, for example when server falls
            // inside a private range.
            pos = maxOf(pos, b + 1)
        }
        if (pos <= 0xFFFFFFFFL) out += "${longToIp(pos)}-255.255.255.255"
        return out
    }
}
