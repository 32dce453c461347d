package app.planb.vpn.desktop

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Диагностика одной кнопкой. Собирает три источника:
 *  – наш app.log;
 *  – текущие хвосты журналов ядра (run.log — шаги сторожа; xray.log);
 *  – «живой» снимок сетевого состояния в момент отчёта.
 * Всё это уходит на сервер.
 */
object Diag {

    private const val URL = "https://api.diag-host.example/api/v1/diag"
    private const val LIMIT = 850_000

    /** Отправить отчёт. Возвращает id отчёта или null. */
    suspend fun send(): String? = withContext(Dispatchers.IO) {
        // Without a code nothing is collected or sent, and the result is null.
        val code = Store.code ?: return@withContext null
        var body = collect()
        // Keep the end of the report, because the newest entries are at the end. The limit counts
        // UTF-16 chars, not bytes, so Cyrillic text can send more than 850 000 bytes as UTF-8.
        if (body.length > LIMIT) body = body.takeLast(LIMIT)   // оставляем хвост

        runCatching {
            // Both the code and the device id are URL-encoded, so characters like & or = cannot
            // break the query string.
            val url = System.getProperty("planb.diag", URL) + "?code=" + enc(code) + "&device=" + enc(Store.deviceId)
            val req = HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "text/plain; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, Charsets.UTF_8))
                .build()
            val r = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10)).build()
                .send(req, HttpResponse.BodyHandlers.ofString())
            // Any status other than 200 throws here, so it ends up in getOrElse: it is logged and
            // null is returned.
            if (r.statusCode() != 200) error("HTTP ${r.statusCode()}")
            // A 200 reply with no "id" field still counts as success: the caller gets "?", not
            // null.
            Regex("\"id\":\\s*\"([^\"]+)\"").find(r.body())?.groupValues?.get(1) ?: "?"
        }.getOrElse { Log.i("журнал не отправлен: ${it.message}"); null }
    }

    /** Один текст со всем. */
    internal fun collect(): String = buildString {
        val d = Core.dataDir
        appendLine(
            "Plan B VPN 1.4.6 — ${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                "${System.getProperty("os.arch")}, Java ${System.getProperty("java.version")}"
        )
        // The app list is shown only in "apps only" mode. Otherwise it says "все".
        appendLine("способ=${Store.method}, программы=${if (Store.appsOnly) Store.apps.joinToString() else "все"}, туннель=${Core.launcher.running()}")

        // — наш собственный журнал —
        section("app.log", tail(File(d, "app.log"), 300))

        // — журналы ядра —
        section("run.log — шаги сторожа", read(File(d, "run.log")))
        section("run.diag — снимок через 4 с после запуска", read(File(d, "run.diag")))
        section("xray.log (хвост)", tail(File(d, "xray.log"), 400))
        section("xray.log.err", tail(File(d, "xray.log.err"), 60))

        // — служба (другой stateDir и другие журналы) —
        if (Core.isWindows) {
            val sd = WinService.stateDir
            section("служба", WinService.describe())
            section("служба: run.log", tail(File(sd, "run.log"), 200))
            // The two tails are joined with a newline, so the end of one file does not run into
            // the start of the next.
            section("служба: xray.log", tail(File(sd, "xray.log"), 60) + "\n" + tail(File(sd, "xray.log.err"), 20))
            // состояние сторожа одной строкой: пульс, замок, счётчик подъёмов
            val pulse = File(d, "run.pulse")
            // Age in whole seconds, rounded down by integer division. For example, 12 500 ms gives
            // "12 с назад".
            val pulseAge = if (pulse.exists())
                "${(System.currentTimeMillis() - pulse.lastModified()) / 1000} с назад" else "нет"
            // If the file is missing, the "(нет файла)" marker goes into the line instead of a
            // pid.
            val lockPid = read(File(d, "run.lock")).trim()
            // read() returns the "(нет файла)" marker for a missing file, so it is left out along
            // with blank lines. A missing file then counts as 0 resurrections.
            val resurrects = read(File(d, "run.resurrect")).lines().count { it.isNotBlank() && it != "(нет файла)" }
            section("сторож", "флаг: ${File(d, "run.flag").exists()}, пульс: $pulseAge, замок (pid): $lockPid, подъёмов сторожа: $resurrects")

            // A failed live snapshot becomes text in the report, so the log sections above are
            // still sent.
            section("сейчас", runCatching { liveWindows() }.getOrElse { "не снять: ${it.message}" })
        } else {
            val sd = MacService.stateDir
            section("служба", MacService.describe())
            section("служба: run.log", tail(File(sd, "run.log"), 200))
            section("служба: xray.log", tail(File(sd, "xray.log"), 60) + "\n" + tail(File(sd, "agent.out"), 20))
            // Same as on Windows: an error in the snapshot does not stop the report.
            section("сейчас", runCatching { liveMac() }.getOrElse { "не снять: ${it.message}" })
        }
    }

    private fun StringBuilder.section(title: String, body: String) {
        appendLine(); appendLine("===== $title =====")
        // A blank section is shown as "(пусто)", so it can be told apart from a missing header.
        appendLine(body.ifBlank { "(пусто)" })
    }

    private fun read(f: File): String {
        // A missing file gives a marker text instead of an exception, so one missing log does not
        // break the whole report.
        if (!f.exists()) return "(нет файла)"
        val b = f.readBytes()
        return when {
            // A UTF-16LE byte-order mark: decode as UTF-16LE and drop the 2 mark bytes, otherwise
            // the text becomes zero-padded garbage.
            b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() ->
                String(b, 2, b.size - 2, Charsets.UTF_16LE)
            // A UTF-8 byte-order mark: drop its 3 bytes so they don't end up at the start of the
            // section.
            b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() ->
                String(b, 3, b.size - 3, Charsets.UTF_8)
            else -> String(b, Charsets.UTF_8)
        }
    }

    private fun tail(f: File, lines: Int): String {
        // The whole file is read, then the last lines are kept. For a missing file the result is
        // the one marker line.
        return read(f).lines().takeLast(lines).joinToString("\n")
    }

    private fun liveWindows(): String = Core.powershell(
        """
        [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
        "== адаптеры"; Get-NetAdapter | Format-Table -AutoSize Name, InterfaceDescription, ifIndex, Status | Out-String -Width 220
        "== адреса IPv4"; Get-NetIPAddress -AddressFamily IPv4 | Format-Table -AutoSize InterfaceAlias, ifIndex, IPAddress, PrefixLength, AddressState | Out-String -Width 220
        "== метрики"; Get-NetIPInterface -AddressFamily IPv4 | Format-Table -AutoSize InterfaceAlias, ifIndex, InterfaceMetric, ConnectionState | Out-String -Width 220
        "== маршруты"; Get-NetRoute -AddressFamily IPv4 | Where-Object { ${'$'}_.DestinationPrefix -in '0.0.0.0/0', '0.0.0.0/1', '128.0.0.0/1', '${Core.serverIp}/32' } | Format-Table -AutoSize DestinationPrefix, InterfaceAlias, ifIndex, NextHop, RouteMetric | Out-String -Width 220
        "== DNS"; Get-DnsClientServerAddress -AddressFamily IPv4 | Where-Object { ${'$'}_.ServerAddresses } | Format-Table -AutoSize InterfaceAlias, ServerAddresses | Out-String -Width 220
        "== имя сайта (google.com)"; Resolve-DnsName google.com -Type A -DnsOnly -ErrorAction SilentlyContinue | Format-Table -AutoSize Name, IPAddress | Out-String -Width 220
        "== прямой путь: Cloudflare (ip = адрес выхода)"; curl.exe -s -m 8 https://www.cloudflare.com/cdn-cgi/trace
        ""; "== через туннель: ${Core.INNER}/ip"; curl.exe -s -m 8 -H 'Host: vpn.tunnel-host.example' http://${Core.INNER}/ip
        ""; "== сайт: google.com/generate_204"; curl.exe -s -m 10 -o NUL -w 'код %{http_code}, %{time_total} с' https://www.google.com/generate_204
        ""; "== процессы xray"; Get-Process xray -ErrorAction SilentlyContinue | Format-Table -AutoSize Id, StartTime, WorkingSet64 | Out-String -Width 220
        "== процессы powershell (сторож, пульс)"; Get-CimInstance Win32_Process -Filter "Name='powershell.exe'" -ErrorAction SilentlyContinue | Format-Table -AutoSize ProcessId, ParentProcessId, CreationDate, @{n='cmd'; e={ if (${'$'}_.CommandLine) { ${'$'}_.CommandLine.Substring(0, [Math]::Min(150, ${'$'}_.CommandLine.Length)) } else { '(нет доступа)' } }} | Out-String -Width 260
        "== Defender: срабатывания за 2 суток"; Get-WinEvent -FilterHashtable @{LogName='Microsoft-Windows-Windows Defender/Operational'; Id=1116,1117,1121,1122; StartTime=(Get-Date).AddDays(-2)} -MaxEvents 10 -ErrorAction SilentlyContinue | Format-List TimeCreated, Id, @{n='Что'; e={ (${'$'}_.Message -split "`n" | Select-Object -First 12) -join ' | ' }} | Out-String -Width 400
        "== падения программ за 2 суток"; Get-WinEvent -FilterHashtable @{LogName='Application'; Id=1000,1002,1026; StartTime=(Get-Date).AddDays(-2)} -MaxEvents 60 -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Message -match 'powershell|xray|Plan B|java' } | Select-Object -First 8 | Format-List TimeCreated, Id, @{n='Что'; e={ (${'$'}_.Message -split "`n" | Select-Object -First 6) -join ' | ' }} | Out-String -Width 400
        "== PowerShell: ошибки движка за 2 суток"; Get-WinEvent -FilterHashtable @{LogName='Windows PowerShell'; Level=2,3; StartTime=(Get-Date).AddDays(-2)} -MaxEvents 8 -ErrorAction SilentlyContinue | Format-List TimeCreated, Id, @{n='Что'; e={ (${'$'}_.Message -split "`n" | Select-Object -First 4) -join ' | ' }} | Out-String -Width 400
    """.trimIndent(), 90
    )

    private fun liveMac(): String {
        val sh = """
            echo "== интерфейсы"; ifconfig | awk '/^[a-z]/{i=${'$'}1} /inet /{print i, ${'$'}2}'
            echo "== маршруты"; netstat -rn -f inet | head -30
            echo "== куда идёт сервер"; route -n get ${Core.serverIp} 2>&1 | grep -E 'interface|gateway'
            echo "== DNS"; scutil --dns 2>&1 | grep -m4 nameserver
            echo "== через туннель: ${Core.INNER}/ip"; curl -s -m 8 -H 'Host: vpn.tunnel-host.example' http://${Core.INNER}/ip; echo
            echo "== сайт: google.com/generate_204"; curl -s -m 10 -o /dev/null -w 'код %{http_code}, %{time_total} с' https://www.google.com/generate_204; echo
            echo "== процессы"; ps -axo pid,lstart,command | grep -E 'xray|agent.sh|run.sh' | grep -v grep | cut -c1-200
        """.trimIndent()
        // stderr is merged into stdout, so errors from the commands show up in the report in the
        // right order.
        val p = ProcessBuilder("/bin/sh", "-c", sh).redirectErrorStream(true).start()
        // Read all output before waitFor(): if the pipe buffer fills, a process nobody reads from
        // would never exit.
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
        p.waitFor()
        return out
    }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
