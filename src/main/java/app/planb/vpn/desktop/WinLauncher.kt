/*
 * Starts the Windows tunnel core by generating three PowerShell scripts and launching the main one
 * with administrator rights, then reports whether it came up. startCore puts the binaries and
 * config on disk and stamps the flag file with a fresh run id. It then writes the pulse,
 * diagnostic and watchdog scripts, starts run.ps1 through a UAC prompt and polls running() for up
 * to 10 s. The elevated watchdog records its PID in run.lock, starts the pulse process, brings up
 * Xray with routes and DNS, optionally applies the kill-switch, and loops while the flag holds its
 * run id and the app process lives. Kotlin and the scripts share state only through files in dir:
 * flag, pulse, lock, kill-switch flag and resurrect log.
 */
package app.planb.vpn.desktop

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Windows: запуск core (core/xray.exe + core/wintun.dll) через скрипт run.ps1. */
object WinLauncher : BaseLauncher() {

    private val xray = File(dir, "core/xray.exe")
    /**
     * Extracted next to xray.exe. Before each start the watchdog removes leftover tunnel adapters,
     * either by the GUID saved in tun.guid beside the flag file or by a PnP search. A stale
     * adapter with the same identifier can keep the new one from being created.
     */
    private val wintun = File(dir, "core/wintun.dll")
    /**
     * Receives the output of diag.ps1. All streams are redirected with *>, so each run overwrites
     * the previous snapshot.
     */
    private val diag = File(dir, "run.diag")
    /**
     * Holds the PID of the current watchdog. The watchdog writes it only after a previous owner
     * has left or been killed. It deletes the file on exit only if the content is still its own
     * PID. The pulse process reads a PID here that no longer runs as the watchdog having died.
     * running() uses it as the fallback when the pulse is not fresh.
     */
    private val lockFile = File(dir, "run.lock")
    /**
     * beat.ps1 is started by the elevated watchdog. While the flag holds this run id and the PID
     * in run.lock is alive, it refreshes the pulse file's write time every second. When that PID
     * vanishes while the run is still ours and the app lives, it relaunches run.ps1 and exits. If
     * the relaunch is not allowed, it removes the kill-switch firewall group and stops.
     */
    private val beatFile = File(dir, "beat.ps1")
    /**
     * Started by the watchdog after Start-Core and Set-KillSwitch, as its own hidden process, so
     * the 4 s wait and slow network cmdlets do not hold up the pulse.
     */
    private val diagFile = File(dir, "diag.ps1")
    /**
     * Holds one DateTime.ToBinary value per line, appended each time the pulse process relaunches
     * the watchdog. Only entries younger than 10 minutes are counted, and at 3 the relaunch stops.
     * Example: relaunches at 12:00, 12:04 and 12:08 leave three recent entries, so a death at
     * 12:09 is not relaunched. At 12:11 the 12:00 entry has aged out, two remain, and it is
     * relaunched.
     */
    private val resurrectFile = File(dir, "run.resurrect")

    /** Фактическое состояние core, а не только флаг: сначала пульс,
     *  затем живой процесс по pid из lock-файла. */
    override fun running(): Boolean {
        // Without the flag nothing counts as running, even if a watchdog or Xray process lingers.
        if (!flag.exists()) return false
        // The pulse is checked first because the watchdog and the pulse process both refresh it
        // every second while the run is alive.
        if (pulseFresh()) return true
        // An absent, empty or non-numeric lock file yields null, so the result is false rather
        // than an exception.
        val pid = runCatching { lockFile.readText().trim().toLong() }.getOrNull()
        // ProcessHandle.of gives an empty Optional when no process has that PID, which maps to
        // false.
        return pid != null && ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
    }

    /**
     * The watchdog loop runs once a second. On waking, detected by power event types 7 or 18 or by
     * a gap over 20 s, it waits up to 30 s for a non-tunnel default route, re-pins the server
     * route and probes the tunnel. It restarts Xray only if the answer is neither the inner
     * address nor the server address. A reload file forces a restart. Every 5 s it restores a
     * missing server route, every 2 s it checks RDP peers, and every 15 s it re-applies the
     * kill-switch if the adapter list changed.
     */
    private val script = File(dir, "run.ps1")

    // Файл-флаг желаемого kill-switch.
    private val ksFile = File(dir, "killswitch.flag")

    /**
     * Only writes the wish. The watchdog compares Test-Path on this file with its current state
     * each loop step and calls Set-KillSwitch when they differ, so a change applies within about a
     * second while connected. Set-KillSwitch blocks outbound traffic to the Core.publicRanges
     * addresses, to 2000::/3 and to port 53 on every non-tunnel adapter. It keeps a
     * killswitch.active mark and registers a SYSTEM startup task that deletes the rule group.
     */
    override fun setKillSwitch(on: Boolean) {
        // Any I/O failure is swallowed, so the call never throws and a failed write is silent.
        runCatching {
            // The directory may not exist yet before the first start, so it is created first. Any
            // content counts as on, because the scripts only test whether the file exists.
            if (on) { dir.mkdirs(); ksFile.writeText("1") }
            else ksFile.delete()
        }
    }

    // Строка в одинарных кавычках для PowerShell.
    private fun q(s: String) = "'" + s.replace("'", "''") + "'"

    /** Запуск core в IO-диспетчере. */
    override suspend fun start(configJson: String): Boolean = withContext(Dispatchers.IO) { startCore(configJson) }

    /** Ставит сторожа (с правами администратора) и ждёт его отметку. */
    private suspend fun startCore(configJson: String): Boolean {
        // Both binaries must be on disk before the elevated script runs, because run.ps1 refers to
        // them by the absolute paths baked in below.
        extract("/core/windows-x64/xray.exe", xray, true)
        extract("/core/windows-x64/wintun.dll", wintun, false)
        // Xray reads this file with -c on every start and restart inside the watchdog. A settings
        // change therefore needs only a new file plus the reload request that the loop polls for.
        conf.writeText(configJson)
        // Each launch gets a new id, and all three scripts embed it as a literal.
        val runId = UUID.randomUUID().toString()
        // Every script compares the flag content with its own id through Mine. Overwriting it
        // makes the watchdog and pulse process of an earlier start see a foreign mark and leave
        // their loops. The old watchdog then skips tearing down the adapter, routes and flag, so
        // it does not undo the new run.
        flag.writeText(runId)
        // A pulse file left by an earlier run must not pass for a sign that the new watchdog is
        // alive while running() is polled below.
        pulse.delete()
        // This JVM's PID is embedded in the scripts. The watchdog loop ends when this process
        // disappears, and the pulse process relaunches a dead watchdog only while it still runs.
        val pid = ProcessHandle.current().pid()

        // Пульс — отдельный процесс: отмечает, что сторож жив, и поднимает его
        // заново, если тот пропал, а запуск всё ещё наш.
        val beatScript = """
                ${'$'}ProgressPreference = 'SilentlyContinue'
                ${'$'}flag = ${q(flag.path)}; ${'$'}lock = ${q(lockFile.path)}; ${'$'}pulse = ${q(pulse.path)}
                ${'$'}runlog = ${q(runLog.path)}; ${'$'}res = ${q(resurrectFile.path)}; ${'$'}main = ${q(script.path)}
                function Say(${'$'}t) { Add-Content -Path ${'$'}runlog -Value ((Get-Date -Format 'HH:mm:ss.fff') + ' пульс: ' + ${'$'}t) -Encoding UTF8 -ErrorAction SilentlyContinue }
                function Mine { (Test-Path ${'$'}flag) -and ((Get-Content ${'$'}flag -ErrorAction SilentlyContinue) -eq '$runId') }
                ${'$'}dead = ${'$'}false; ${'$'}sp = ${'$'}null
                while (Mine) {
                  try {
                    ${'$'}sp = Get-Content ${'$'}lock -ErrorAction SilentlyContinue
                    if (${'$'}sp -and -not (Get-Process -Id ([int]${'$'}sp) -ErrorAction SilentlyContinue)) { ${'$'}dead = ${'$'}true; break }
                    if (-not (Test-Path ${'$'}pulse)) { [IO.File]::WriteAllText(${'$'}pulse, '1') }
                    [IO.File]::SetLastWriteTimeUtc(${'$'}pulse, [DateTime]::UtcNow)
                  } catch { }
                  Start-Sleep -Seconds 1
                }
                # Сторож пропал, а VPN никто не выключал (флаг наш, приложение живо) —
                # поднимаем его заново: права администратора у нас уже есть, UAC не
                # нужен. 01.10 на Test comp сторож исчез без следа, Xray и туннель
                # продолжали работать без присмотра, а приложение писало «Отключено».
                if (${'$'}dead -and (Mine) -and (Get-Process -Id $pid -ErrorAction SilentlyContinue)) {
                  ${'$'}now = Get-Date
                  ${'$'}recent = @(Get-Content ${'$'}res -ErrorAction SilentlyContinue | Where-Object { ${'$'}_ } | Where-Object { (${'$'}now - [datetime]::FromBinary([long]${'$'}_)).TotalMinutes -lt 10 })
                  if (${'$'}recent.Count -lt 3) {
                    Add-Content -Path ${'$'}res -Value ${'$'}now.ToBinary() -ErrorAction SilentlyContinue
                    Say ("сторож " + ${'$'}sp + " пропал — поднимаю заново")
                    Start-Process powershell -WindowStyle Hidden -ArgumentList ('-NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File "' + ${'$'}main + '"')
                    exit
                  }
                  Say "сторож падает слишком часто (3 раза за 10 минут) — больше не поднимаю"
                }
                if (${'$'}dead) {
                  Remove-NetFirewallRule -Group 'Plan B VPN kill-switch' -ErrorAction SilentlyContinue
                  Say ("сторож " + ${'$'}sp + " пропал, пульс остановлен")
                }
            """.trimIndent()

        // Read once and embedded both here, as a /32 in the route filter, and in the main script's
        // $srv. The diagnostic snapshot therefore matches the server route the watchdog pins.
        val srvIp = Core.serverIp
        // Waits 4 s so the adapter, address and routes have had time to settle. It then dumps
        // adapters, IPv4 addresses, the default, /1 and server routes, one HTTP request through
        // the tunnel and the DNS servers into run.diag.
        val diagScript = """
                Start-Sleep -Seconds 4
                & {
                  "== адаптер"; Get-NetAdapter | Format-Table -AutoSize Name, InterfaceDescription, ifIndex, Status | Out-String -Width 200
                  "== адреса"; Get-NetIPAddress -AddressFamily IPv4 | Format-Table -AutoSize InterfaceAlias, IPAddress, PrefixLength | Out-String -Width 200
                  "== маршруты"; Get-NetRoute -AddressFamily IPv4 | Where-Object { ${'$'}_.DestinationPrefix -in '0.0.0.0/0', '0.0.0.0/1', '128.0.0.0/1', '$srvIp/32' } | Format-Table -AutoSize DestinationPrefix, InterfaceAlias, NextHop, RouteMetric | Out-String -Width 200
                  "== запрос через туннель (адрес, с которого он пришёл)"; curl.exe -s -m 6 -H 'Host: gateway.example' http://${Core.INNER}/ip
                  "== DNS"; Get-DnsClientServerAddress -AddressFamily IPv4 | Format-Table -AutoSize InterfaceAlias, ServerAddresses | Out-String -Width 200
                } *> ${q(diag.path)}
            """.trimIndent()

        // Файлы со скриптами — с BOM и CRLF.
        beatFile.writeText("\uFEFF" + beatScript.replace("\n", "\r\n") + "\r\n")
        // Windows PowerShell reads a script file without a BOM in the ANSI code page. The UTF-8
        // BOM keeps the Cyrillic strings and log text in these scripts intact.
        diagFile.writeText("\uFEFF" + diagScript.replace("\n", "\r\n") + "\r\n")
        // Счёт подъёмов упавшего сторожа — заново для нового запуска.
        resurrectFile.delete()

        // The watchdog runs in this order: trim a run log over 200 KB, wait up to 10 s for a
        // previous watchdog named in run.lock and then kill it, and claim the lock. Next it starts
        // the pulse process, kills stray xray from this folder, and pins a /32 server route
        // through the normal gateway before Xray can capture it. Then it protects an ongoing RDP
        // session, starts Xray with up to three attempts, applies the kill-switch, launches
        // diagnostics and enters its loop. All paths and ids are baked in at generation time.
        val mainScript = """
                # Plan B VPN: сторож туннеля, работает с правами администратора.
                ${'$'}ProgressPreference = 'SilentlyContinue'   # без «Подготовка модулей…» в журнале
                ${'$'}xray = ${q(xray.path)}; ${'$'}conf = ${q(conf.path)}; ${'$'}flag = ${q(flag.path)}
                ${'$'}pulse = ${q(pulse.path)}; ${'$'}log = ${q(log.path)}; ${'$'}reload = ${q(reloadFile.path)}
                ${'$'}runlog = ${q(runLog.path)}
                ${'$'}srv = '${Core.serverIp}/32'; ${'$'}tun = ${q(Core.tunName)}
                ${'$'}runId = '$runId'; ${'$'}lock = ${q(lockFile.path)}
                ${'$'}beat = ${q(beatFile.path)}; ${'$'}diagps = ${q(diagFile.path)}
                ${'$'}ks = ${q(ksFile.path)}; ${'$'}ksGroup = 'Plan B VPN kill-switch'; ${'$'}ksTask = 'Plan B VPN kill-switch cleanup'
                ${'$'}ksV4 = @(${Core.publicRanges(Core.serverIp).joinToString(", ") { "'$it'" }})
                ${'$'}rdpPort = (Get-ItemProperty 'HKLM:\SYSTEM\CurrentControlSet\Control\Terminal Server\WinStations\RDP-Tcp' -ErrorAction SilentlyContinue).PortNumber
                if (-not ${'$'}rdpPort) { ${'$'}rdpPort = 3389 }
                # Мой ли ещё запуск: во флаге — моя метка.
                function Mine { (Test-Path ${'$'}flag) -and ((Get-Content ${'$'}flag -ErrorAction SilentlyContinue) -eq ${'$'}runId) }
                # Отметка «жив» — только время файла, с общим доступом: сторож и пульс
                # пишут один файл, и Set-Content у одного падал, пока писал другой.
                function Beat { try { if (-not (Test-Path ${'$'}pulse)) { [IO.File]::WriteAllText(${'$'}pulse, '1') }; [IO.File]::SetLastWriteTimeUtc(${'$'}pulse, [DateTime]::UtcNow) } catch { } }
                # Журнал шагов сторожа — по нему видно, на чём застряло.
                function Say(${'$'}t) { Add-Content -Path ${'$'}runlog -Value ((Get-Date -Format 'HH:mm:ss.fff') + ' ' + ${'$'}t) -Encoding UTF8 }
                # Журнал не обнуляем: после подъёма упавшего сторожа в нём должно
                # остаться, что было до. Разросся — начинаем заново.
                if ((Test-Path ${'$'}runlog) -and (Get-Item ${'$'}runlog).Length -gt 200KB) { Set-Content -Path ${'$'}runlog -Value '' -Encoding UTF8 }
                Add-Content -Path ${'$'}runlog -Value '' -Encoding UTF8
                Beat
                Say "сторож запущен, приложение $pid"
                # Прежний сторож ещё жив — ждём, пока уйдёт (он увидит чужую метку),
                # а завис — завершаем его вместе с его Xray.
                if (Test-Path ${'$'}lock) {
                  ${'$'}old = [int](Get-Content ${'$'}lock -ErrorAction SilentlyContinue)
                  if (${'$'}old -and ${'$'}old -ne ${'$'}PID -and (Get-Process -Id ${'$'}old -ErrorAction SilentlyContinue)) {
                    Say ("жду прежнего сторожа " + ${'$'}old)
                    for (${'$'}w = 0; ${'$'}w -lt 20 -and (Get-Process -Id ${'$'}old -ErrorAction SilentlyContinue); ${'$'}w++) { Beat; Start-Sleep -Milliseconds 500 }
                    if (Get-Process -Id ${'$'}old -ErrorAction SilentlyContinue) { Stop-Process -Id ${'$'}old -Force -ErrorAction SilentlyContinue; Say "прежний сторож завершён" }
                  }
                }
                Set-Content -Path ${'$'}lock -Value ${'$'}PID
                # Пульс ставит отдельный процесс: первые команды PowerShell бывают
                # медленными («подготовка модулей»), и приложение, не видя пульса
                # дольше 4 с, считало сторожа мёртвым и запускало второго.
                Start-Process powershell -WindowStyle Hidden -ArgumentList ('-NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File "' + ${'$'}beat + '"') | Out-Null
                # Xray из нашей папки, оставшийся от прежних запусков, — прочь.
                Get-Process xray -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Path -eq ${'$'}xray } | ForEach-Object { Stop-Process -Id ${'$'}_.Id -Force -ErrorAction SilentlyContinue; Say ("остановлен прежний xray " + ${'$'}_.Id) }
                Remove-Item ${'$'}reload -ErrorAction SilentlyContinue
                # Быстрый путь подключения — без сетевых командлетов (NetTCPIP,
                # NetAdapter, DnsClient, PnpDevice): первый вызов каждого в новом
                # процессе грузит модуль 1–2 с, а их пять — секунды до первого пакета.
                # Вместо них .NET и route/netsh/pnputil (замер на Test comp: 40–60 мс).
                ${'$'}srvIp = ${'$'}srv -replace '/32${'$'}', ''
                ${'$'}tunNs = '${Core.tunName}'
                # Обычная сеть до сервера: адрес, который Windows выберет как обратный
                # (UDP-«подключение» ничего не шлёт), его интерфейс и шлюз.
                function Uplink {
                  ${'$'}src = ${'$'}null
                  try { ${'$'}u = New-Object Net.Sockets.UdpClient; ${'$'}u.Connect(${'$'}srvIp, 443); ${'$'}src = ${'$'}u.Client.LocalEndPoint.Address; ${'$'}u.Close() } catch { return ${'$'}null }
                  foreach (${'$'}ni in [Net.NetworkInformation.NetworkInterface]::GetAllNetworkInterfaces()) {
                    if (${'$'}ni.Name -eq ${'$'}tun) { continue }
                    ${'$'}pr = ${'$'}ni.GetIPProperties()
                    if (-not (${'$'}pr.UnicastAddresses | Where-Object { ${'$'}_.Address.Equals(${'$'}src) })) { continue }
                    ${'$'}gw = ${'$'}pr.GatewayAddresses | Where-Object { ${'$'}_.Address.AddressFamily -eq 'InterNetwork' -and "${'$'}(${'$'}_.Address)" -ne '0.0.0.0' } | Select-Object -First 1
                    ${'$'}v4 = ${'$'}pr.GetIPv4Properties()
                    if (-not ${'$'}gw -or -not ${'$'}v4) { return ${'$'}null }
                    return [pscustomobject]@{ Name = ${'$'}ni.Name; Index = ${'$'}v4.Index; Gateway = "${'$'}(${'$'}gw.Address)"; Ip = "${'$'}src" }
                  }
                  return ${'$'}null
                }
                # Маршрут /32 через обычную сеть — route.exe, в активной таблице.
                function Pin(${'$'}ip, ${'$'}up) {
                  route.exe DELETE ${'$'}ip | Out-Null
                  route.exe ADD ${'$'}ip MASK 255.255.255.255 ${'$'}up.Gateway METRIC 1 IF ${'$'}up.Index | Out-Null
                  return (${'$'}LASTEXITCODE -eq 0)
                }
                # До сервера — отдельный маршрут через шлюз обычной сети, иначе
                # соединения Xray к серверу уйдут в его же туннель. Ставим до запуска Xray.
                route.exe DELETE ${'$'}srvIp | Out-Null
                ${'$'}script:up = Uplink
                if (${'$'}script:up) {
                  ${'$'}pinned = Pin ${'$'}srvIp ${'$'}script:up
                  Say ("сеть: " + ${'$'}script:up.Name + " (" + ${'$'}script:up.Index + "), шлюз " + ${'$'}script:up.Gateway + ", адрес " + ${'$'}script:up.Ip + "; маршрут до сервера: " + ${'$'}pinned)
                } else { Say "обычной сети до сервера не нашлось" }
                # Запуск Xray и настройка его адаптера. Адаптер живёт, пока жив
                # Xray: при перезапуске он появляется заново, с другим номером, —
                # адрес, маршруты и DNS ставим каждый раз.
                # Маршрут до сервера на месте? Windows стирает его, когда пропадает
                # сеть (сон ноутбука, смена Wi-Fi), — ставим заново.
                # -Full — ещё и сверить, что маршрут идёт через ТЕКУЩУЮ сеть: после
                # перехода на другую сеть старый мог остаться на прежнем адаптере.
                function Fix-Route([switch]${'$'}Full) {
                  ${'$'}have = Get-NetRoute -DestinationPrefix ${'$'}srv -ErrorAction SilentlyContinue | Select-Object -First 1
                  if (${'$'}have -and -not ${'$'}Full) { return }
                  ${'$'}d = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.InterfaceAlias -ne ${'$'}tun } |
                    Sort-Object { ${'$'}_.RouteMetric + (Get-NetIPInterface -InterfaceIndex ${'$'}_.ifIndex -AddressFamily IPv4).InterfaceMetric } | Select-Object -First 1
                  if (${'$'}have -and ${'$'}d -and ${'$'}have.ifIndex -eq ${'$'}d.ifIndex -and ${'$'}have.NextHop -eq ${'$'}d.NextHop) { return }
                  if (${'$'}have) { Remove-NetRoute -DestinationPrefix ${'$'}srv -Confirm:${'$'}false -ErrorAction SilentlyContinue }
                  if (${'$'}d) {
                    New-NetRoute -DestinationPrefix ${'$'}srv -InterfaceIndex ${'$'}d.ifIndex -NextHop ${'$'}d.NextHop -RouteMetric 1 -PolicyStore ActiveStore -ErrorAction SilentlyContinue | Out-Null
                    Say ("маршрут до сервера восстановлен через " + ${'$'}d.NextHop)
                    ${'$'}script:up = ${'$'}null
                  }
                }
                # Входящие RDP извне: ответы клиенту — мимо туннеля, маршрутом /32
                # через шлюз обычной сети. Иначе ответ уходит в туннель (маршруты
                # 0/1 и 128/1 точнее маршрута по умолчанию), выходит с адреса
                # VPN-сервера, и клиент его не узнаёт: сеанс RDP рвётся. Локальная
                # сеть туннелю не нужна — её маршрут и так точнее.
                ${'$'}script:peers = @{}
                # Маршрут — только тем, кого видим второй раз подряд (2+ с): RDP
                # извне сканируют десятки адресов в минуту, и каждый получал маршрут.
                # Всего не больше 64. -Now — сразу (идущий сеанс при подключении).
                ${'$'}script:seen = @{}; ${'$'}script:capSaid = ${'$'}false
                function Keep-Rdp([switch]${'$'}Now) {
                  ${'$'}ips = @([Net.NetworkInformation.IPGlobalProperties]::GetIPGlobalProperties().GetActiveTcpConnections() |
                    Where-Object { ${'$'}_.LocalEndPoint.Port -eq ${'$'}rdpPort -and ${'$'}_.State -eq 'Established' } |
                    ForEach-Object { ${'$'}a = ${'$'}_.RemoteEndPoint.Address; if (${'$'}a.IsIPv4MappedToIPv6) { ${'$'}a = ${'$'}a.MapToIPv4() }; "${'$'}a" } | Select-Object -Unique)
                  ${'$'}count = @{}
                  foreach (${'$'}ip in ${'$'}ips) { ${'$'}count[${'$'}ip] = 1 + [int]${'$'}script:seen[${'$'}ip] }
                  ${'$'}script:seen = ${'$'}count
                  foreach (${'$'}ip in ${'$'}ips) {
                    if (-not ${'$'}Now -and ${'$'}count[${'$'}ip] -lt 2) { continue }
                    if (${'$'}script:peers.Count -ge 64) { if (-not ${'$'}script:capSaid) { Say "RDP: маршрутов уже 64 — новых не ставлю"; ${'$'}script:capSaid = ${'$'}true }; return }
                    if (${'$'}script:peers.ContainsKey(${'$'}ip) -or ${'$'}ip -notmatch '^\d+\.\d+\.\d+\.\d+${'$'}' -or ${'$'}ip -match '^(10\.|127\.|169\.254\.|192\.168\.|172\.(1[6-9]|2\d|3[01])\.)') { continue }
                    if (-not ${'$'}script:up) { ${'$'}script:up = Uplink }
                    if (-not ${'$'}script:up) { return }
                    Pin ${'$'}ip ${'$'}script:up | Out-Null
                    ${'$'}script:peers[${'$'}ip] = ${'$'}true
                    Say ("RDP с " + ${'$'}ip + " (порт " + ${'$'}rdpPort + "): ответы мимо туннеля")
                  }
                }
                # Kill-switch, как галочка в WireGuard: правила брандмауэра Windows
                # запрещают на всех адаптерах, кроме туннеля, публичные адреса (кроме
                # сервера), публичный IPv6 и DNS. Локальная сеть и DHCP работают, RDP
                # извне — нет. Правила постоянные, поэтому уборка тройная: сторож при
                # выходе, процесс пульса, если сторожа убили, и задание при загрузке
                # Windows — если выключили питание.
                ${'$'}script:ksOn = ${'$'}false; ${'$'}script:ksIfs = ''
                # Метка «правила kill-switch могли остаться»: без неё при старте и
                # выходе не трогаем модули брандмауэра и планировщика (это ~4 с).
                ${'$'}ksMark = Join-Path (Split-Path ${'$'}flag) 'killswitch.active'
                function Set-KillSwitch {
                  ${'$'}script:ksOn = Test-Path ${'$'}ks
                  if (-not ${'$'}script:ksOn -and -not (Test-Path ${'$'}ksMark)) { return }
                  Remove-NetFirewallRule -Group ${'$'}ksGroup -ErrorAction SilentlyContinue
                  if (-not ${'$'}script:ksOn) {
                    Remove-Item ${'$'}ksMark -ErrorAction SilentlyContinue
                    Unregister-ScheduledTask -TaskName ${'$'}ksTask -Confirm:${'$'}false -ErrorAction SilentlyContinue
                    Say "kill-switch выключен"; return
                  }
                  ${'$'}ifs = @(Get-NetAdapter -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Name -ne ${'$'}tun } | ForEach-Object { ${'$'}_.Name })
                  ${'$'}script:ksIfs = (${'$'}ifs | Sort-Object) -join '|'
                  if (-not ${'$'}ifs) { Say "kill-switch: адаптеров нет"; return }
                  Set-Content ${'$'}ksMark '1' -ErrorAction SilentlyContinue
                  ${'$'}r = @{ Group = ${'$'}ksGroup; Direction = 'Outbound'; Action = 'Block'; Profile = 'Any'; InterfaceAlias = ${'$'}ifs; ErrorAction = 'SilentlyContinue' }
                  New-NetFirewallRule @r -DisplayName 'Plan B VPN: мимо туннеля (IPv4)' -RemoteAddress ${'$'}ksV4 | Out-Null
                  New-NetFirewallRule @r -DisplayName 'Plan B VPN: мимо туннеля (IPv6)' -RemoteAddress '2000::/3' | Out-Null
                  New-NetFirewallRule @r -DisplayName 'Plan B VPN: DNS мимо туннеля (UDP)' -Protocol UDP -RemotePort 53 | Out-Null
                  New-NetFirewallRule @r -DisplayName 'Plan B VPN: DNS мимо туннеля (TCP)' -Protocol TCP -RemotePort 53 | Out-Null
                  ${'$'}act = New-ScheduledTaskAction -Execute 'powershell.exe' -Argument ("-NoProfile -WindowStyle Hidden -Command Remove-NetFirewallRule -Group '" + ${'$'}ksGroup + "'")
                  Register-ScheduledTask -TaskName ${'$'}ksTask -Action ${'$'}act -Trigger (New-ScheduledTaskTrigger -AtStartup) -User 'SYSTEM' -RunLevel Highest -Force -ErrorAction SilentlyContinue | Out-Null
                  ${'$'}off = @(Get-NetFirewallProfile -ErrorAction SilentlyContinue | Where-Object { -not ${'$'}_.Enabled } | ForEach-Object { ${'$'}_.Name })
                  Say ("kill-switch включён: правил " + @(Get-NetFirewallRule -Group ${'$'}ksGroup -ErrorAction SilentlyContinue).Count + ", адаптеры: " + (${'$'}ifs -join ', ') + ${'$'}(if (${'$'}off) { "; брандмауэр выключен для: " + (${'$'}off -join ', ') + " — там правила не действуют" } else { '' }))
                }
                # Старый адаптер «Plan B VPN» — остаток прошлого запуска: Xray гасим
                # принудительно, и Wintun не успевает его убрать. Тогда новый не
                # создаётся («файл уже существует», problem code 0x1F) и VPN не
                # поднимается вовсе — так было 28.09 на ПК с Fortinet и Cisco.
                # Удаляем такие адаптеры, в том числе скрытые и сломанные.
                # Адаптер туннеля по имени — через .NET, без модуля NetAdapter.
                function TunNi { [Net.NetworkInformation.NetworkInterface]::GetAllNetworkInterfaces() | Where-Object { ${'$'}_.Name -eq ${'$'}tun } | Select-Object -First 1 }
                # Брошенный адаптер прошлого запуска — по его идентификатору в
                # реестре (Xray выводит GUID адаптера из имени, он постоянный; узнаём
                # его у живого адаптера и запоминаем). Секунда вместо пяти модулей.
                ${'$'}guidFile = Join-Path (Split-Path ${'$'}flag) 'tun.guid'
                function Remove-OldQuick {
                  ${'$'}g = Get-Content ${'$'}guidFile -ErrorAction SilentlyContinue
                  if (-not ${'$'}g) { ${'$'}g = '{CAD6C169-EA44-1E1E-5172-F44C8358BE93}' }
                  if (Test-Path "HKLM:\SYSTEM\CurrentControlSet\Enum\SWD\WINTUN\${'$'}g") {
                    pnputil /remove-device "SWD\WINTUN\${'$'}g" | Out-Null
                    Say ("удалён старый адаптер SWD\WINTUN\" + ${'$'}g)
                  }
                }
                function Remove-OldAdapters {
                  Beat
                  ${'$'}ids = @()
                  ${'$'}ids += Get-NetAdapter -IncludeHidden -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Name -like (${'$'}tun + '*') } | ForEach-Object { ${'$'}_.PnPDeviceID }
                  # Только сетевые устройства: полный список PnP на машине с кучей
                  # драйверов перебирается секунд пять (29.09 на ПК с Fortinet и Cisco).
                  ${'$'}ids += Get-PnpDevice -Class Net -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.FriendlyName -like (${'$'}tun + '*') } | ForEach-Object { ${'$'}_.InstanceId }
                  # Брошенные адаптеры Xray прошлых сессий зовутся по описанию —
                  # «Xray Tunnel». Только неактивные: активный может быть чужой программы.
                  ${'$'}ids += Get-PnpDevice -Class Net -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.FriendlyName -like 'Xray Tunnel*' -and ${'$'}_.Status -ne 'OK' } | ForEach-Object { ${'$'}_.InstanceId }
                  foreach (${'$'}id in (${'$'}ids | Where-Object { ${'$'}_ } | Select-Object -Unique)) {
                    pnputil /remove-device "${'$'}id" | Out-Null
                    Say ("удалён старый адаптер " + ${'$'}id)
                    Beat
                  }
                  Beat
                }
                # Wintun сдался: так он пишет, когда Windows не успела завести
                # адаптер за 15 с (на ПК с Fortinet и Cisco это бывает через раз).
                function Wintun-Failed {
                  (Test-Path "${'$'}log.err") -and (Select-String -Path "${'$'}log.err" -Pattern 'Timed out waiting for device query|Failed to setup adapter|Error creating interface' -Quiet)
                }
                # Одна попытка: Xray, адаптер, адрес, маршруты. ${'$'}true — всё встало.
                # Остановить Xray и дождаться, пока Windows уберёт его адаптер: новый
                # Xray заводит адаптер с тем же идентификатором и, пока старый не
                # удалён, висит 15 с до отказа Wintun. 02.10 на PC WORKSTATION-7 так висела
                # каждая первая попытка после перезапуска (вторая — за 1–4 с).
                function Stop-Core {
                  if (${'$'}script:p -and -not ${'$'}script:p.HasExited) { Stop-Process -Id ${'$'}script:p.Id -Force -ErrorAction SilentlyContinue; ${'$'}script:p.WaitForExit(3000) | Out-Null }
                  ${'$'}t = Get-Date
                  while (((Get-Date) - ${'$'}t).TotalSeconds -lt 8 -and (TunNi)) { Beat; Start-Sleep -Milliseconds 150 }
                  Say ("xray остановлен, адаптер убран за " + [int]((Get-Date) - ${'$'}t).TotalMilliseconds + " мс")
                }
                # ${'$'}Patience — сколько шагов по 250 мс ждать, пока адаптер хотя бы
                # появится в списке. Первая попытка — 5 с: на «Windows Plan B» она
                # всякий раз висела 15 с до отказа Wintun, а вторая проходила за 0,4 с.
                function Start-CoreOnce([int]${'$'}Patience = 120) {
                  if (${'$'}Patience -le 20) { Remove-OldQuick } else { Remove-OldAdapters }
                  ${'$'}t0 = Get-Date
                  # Путь к настройкам с пробелами (Plan B VPN) — в кавычках: Start-Process
                  # склеивает аргументы через пробел и сам их не экранирует. Окно не
                  # нужно: у сторожа оно скрыто, Xray живёт в нём же.
                  ${'$'}script:p = Start-Process -FilePath ${'$'}xray -ArgumentList "run -c `"${'$'}conf`"" -NoNewWindow -PassThru -RedirectStandardOutput ${'$'}log -RedirectStandardError "${'$'}log.err"
                  Say ("xray запущен, pid " + ${'$'}script:p.Id)
                  # Адаптер в списке появляется сразу, но готов он, только когда
                  # Wintun открыл сессию — тогда он «Up». Раньше ждали 3 с и шли
                  # дальше: адрес и маршруты не вставали, а Wintun дозревал через
                  # 10–15 с — и туннель оставался без маршрутов.
                  # Ждём по часам, а не шагам: на машине с Fortinet и Cisco один запрос
                  # списка адаптеров идёт полсекунды, и «20 шагов» растягивались до 16 с.
                  ${'$'}ad = ${'$'}null
                  while (((Get-Date) - ${'$'}t0).TotalSeconds -lt 30) {
                    ${'$'}ad = TunNi
                    if (${'$'}ad -and "${'$'}(${'$'}ad.OperationalStatus)" -eq 'Up') { break }
                    if (${'$'}script:p.HasExited -or (Wintun-Failed)) { break }
                    if (-not ${'$'}ad -and ((Get-Date) - ${'$'}t0).TotalMilliseconds -ge ${'$'}Patience * 250) { break }
                    Start-Sleep -Milliseconds 100; Beat
                  }
                  ${'$'}took = [int]((Get-Date) - ${'$'}t0).TotalMilliseconds
                  if (-not ${'$'}ad -or ${'$'}script:p.HasExited -or (Wintun-Failed)) {
                    if (-not ${'$'}script:p.HasExited) { Stop-Process -Id ${'$'}script:p.Id -Force -ErrorAction SilentlyContinue; ${'$'}script:p.WaitForExit(3000) | Out-Null }
                    Say ("адаптер не готов за " + ${'$'}took + " мс (" + ${'$'}(if (${'$'}ad) { "${'$'}(${'$'}ad.OperationalStatus)" } else { 'нет' }) + "), xray завершён: " + ${'$'}script:p.HasExited + ", Wintun сдался: " + (Wintun-Failed))
                    return ${'$'}false
                  }
                  ${'$'}idx = ${'$'}ad.GetIPProperties().GetIPv4Properties().Index
                  Set-Content ${'$'}guidFile ${'$'}ad.Id -ErrorAction SilentlyContinue
                  # Не «Up», но Xray жив и Wintun не жаловался — всё равно ставим
                  # адрес и маршруты: хуже, чем бросить попытку, не будет.
                  Say ("адаптер " + ${'$'}idx + " " + "${'$'}(${'$'}ad.OperationalStatus)" + " за " + ${'$'}took + " мс")
                  # Без проверки дубликата адреса (DAD): иначе адрес 3 с «пробный»
                  # (замер на Test comp), маршруты не встают. Всё — netsh, по имени.
                  netsh interface ipv4 set interface "${'$'}tunNs" dadtransmits=0 metric=1 | Out-Null
                  ${'$'}a = ${'$'}null
                  for (${'$'}k = 0; ${'$'}k -lt 60; ${'$'}k++) {
                    if (${'$'}k % 15 -eq 0) { netsh interface ipv4 set address name="${'$'}tunNs" static 172.19.0.2 255.255.255.252 | Out-Null }
                    ${'$'}ni = TunNi
                    ${'$'}a = if (${'$'}ni) { ${'$'}ni.GetIPProperties().UnicastAddresses | Where-Object { "${'$'}(${'$'}_.Address)" -eq '172.19.0.2' } | Select-Object -First 1 }
                    if (${'$'}a -and "${'$'}(${'$'}a.DuplicateAddressDetectionState)" -eq 'Preferred') { break }
                    Start-Sleep -Milliseconds 100; Beat
                  }
                  Say ("адрес 172.19.0.2: " + ${'$'}(if (${'$'}a) { "${'$'}(${'$'}a.DuplicateAddressDetectionState)" } else { 'нет' }))
                  # Весь IPv4 двумя половинами — точнее маршрута по умолчанию, и тот
                  # остаётся на месте.
                  ${'$'}have = 0
                  for (${'$'}k = 0; ${'$'}k -lt 20 -and ${'$'}have -lt 2; ${'$'}k++) {
                    foreach (${'$'}net in '0.0.0.0/1', '128.0.0.0/1') { netsh interface ipv4 add route ${'$'}net "${'$'}tunNs" metric=1 store=active | Out-Null }
                    ${'$'}rp = route.exe print -4
                    ${'$'}have = @(${'$'}rp | Where-Object { ${'$'}_ -match '^\s*(0\.0\.0\.0|128\.0\.0\.0)\s+128\.0\.0\.0\s+.+?\s172\.19\.0\.2\s' }).Count
                    if (${'$'}have -lt 2) { Start-Sleep -Milliseconds 200; Beat }
                  }
                  Say ("маршруты через туннель: " + ${'$'}have + " из 2")
                  netsh interface ipv4 set dnsservers name="${'$'}tunNs" static 1.1.1.1 primary validate=no | Out-Null
                  netsh interface ipv4 add dnsservers name="${'$'}tunNs" 8.8.8.8 index=2 validate=no | Out-Null
                  Say ("DNS 1.1.1.1, 8.8.8.8 на адаптере; всего " + [int]((Get-Date) - ${'$'}t0).TotalMilliseconds + " мс")
                  return (${'$'}have -ge 2)
                }
                # До трёх попыток: вторая обычно проходит — драйвер уже прогрет.
                function Start-Core {
                  for (${'$'}try = 1; ${'$'}try -le 3; ${'$'}try++) {
                    if (Start-CoreOnce -Patience $(if (${'$'}try -eq 1) { 20 } else { 120 })) { return }
                    if (-not (Mine)) { return }
                    Say ("попытка " + ${'$'}try + " не удалась — пробую снова")
                    Stop-Core
                  }
                }
                # Идущий сейчас сеанс RDP — под защиту до того, как встанут маршруты в туннель.
                Keep-Rdp -Now
                Start-Core
                Set-KillSwitch
                # Снимок состояния через 4 с — отдельным процессом, чтобы пульс не встал.
                Start-Process powershell -WindowStyle Hidden -ArgumentList ('-NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File "' + ${'$'}diagps + '"')
                # Пробуждение: событие Windows «возобновление после сна» и, на всякий
                # случай, пауза дольше 20 с — между шагами или посреди шага (сон
                # мог прийти во время долгого запроса к сети, а не в паузу).
                Register-WmiEvent -Class Win32_PowerManagementEvent -SourceIdentifier PlanBPower -ErrorAction SilentlyContinue | Out-Null
                ${'$'}script:slept = ${'$'}false
                ${'$'}n = 0; ${'$'}last = Get-Date
                while ((Mine) -and (Get-Process -Id $pid -ErrorAction SilentlyContinue) -and -not ${'$'}p.HasExited) {
                  Beat; Start-Sleep -Seconds 1; ${'$'}n++
                  ${'$'}step = Get-Date; ${'$'}restarted = ${'$'}false
                  # Отметка «жив» раз в 5 минут: по журналу видно, когда сторож пропал.
                  if (${'$'}n % 300 -eq 0) { Say ("жив: xray " + ${'$'}p.Id + ", RDP-маршрутов " + ${'$'}script:peers.Count + ", kill-switch " + ${'$'}script:ksOn) }
                  try {
                  ${'$'}resume = @(Get-Event -SourceIdentifier PlanBPower -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.SourceEventArgs.NewEvent.EventType -in 7, 18 })
                  Get-Event -SourceIdentifier PlanBPower -ErrorAction SilentlyContinue | Remove-Event
                  ${'$'}gap = [int]((Get-Date) - ${'$'}last).TotalSeconds
                  if (${'$'}resume.Count -gt 0 -or ${'$'}gap -gt 20 -or ${'$'}script:slept) {
                    # Компьютер спал: ждём сеть до 30 с, чиним маршрут и проверяем связь.
                    Say ("проснулись (" + ${'$'}(if (${'$'}resume.Count) { "событие Windows" } elseif (${'$'}script:slept) { "долгий шаг" } else { "пауза " + ${'$'}gap + " с" }) + ")")
                    ${'$'}script:slept = ${'$'}false; ${'$'}restarted = ${'$'}true
                    for (${'$'}j = 0; ${'$'}j -lt 30 -and -not (Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.InterfaceAlias -ne ${'$'}tun }); ${'$'}j++) { Beat; Start-Sleep -Seconds 1 }
                    Fix-Route -Full
                    # Сначала спросить сервер через туннель: связь жива — Xray не
                    # трогаем (каждый перезапуск — это новый адаптер, а он бывает небыстрым).
                    ${'$'}answer = ''
                    try { ${'$'}answer = ((& curl.exe -s -m 6 -H 'Host: gateway.example' 'http://${Core.INNER}/ip') -join '').Trim() } catch { }
                    if (${'$'}answer -eq '${Core.INNER}' -or ${'$'}answer -eq (${'$'}srv -replace '/32${'$'}', '')) {
                      Say "после сна связь есть — xray не трогаю"
                    } else {
                      Say ("после сна связи нет — перезапускаю xray")
                      Stop-Core
                      Start-Core
                    }
                  } elseif (Test-Path ${'$'}reload) {
                    # Приложение сменило настройки или просит перезапуск (связь
                    # пропала) — перезапускаем Xray, не спрашивая права второй раз.
                    Remove-Item ${'$'}reload -ErrorAction SilentlyContinue
                    ${'$'}restarted = ${'$'}true
                    Say "перезапуск xray по просьбе приложения"
                    Fix-Route -Full
                    Stop-Core
                    Start-Core
                  } elseif (${'$'}n % 5 -eq 0) {
                    Fix-Route
                  }
                  if ((Test-Path ${'$'}ks) -ne ${'$'}script:ksOn) { Set-KillSwitch }
                  if (${'$'}n % 2 -eq 0) { Keep-Rdp }
                  # Появился новый адаптер (USB-модем, другой Wi-Fi) — правила и на него.
                  if (${'$'}script:ksOn -and ${'$'}n % 15 -eq 0 -and ((@(Get-NetAdapter -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Name -ne ${'$'}tun } | ForEach-Object { ${'$'}_.Name }) | Sort-Object) -join '|') -ne ${'$'}script:ksIfs) { Set-KillSwitch }
                  } catch {
                    # Любая ошибка шага — в журнал, но сторож живёт дальше.
                    Say ("ошибка в цикле: " + ${'$'}_.Exception.Message)
                  }
                  # Шаг без перезапуска шёл дольше 20 с — компьютер уснул посреди шага.
                  if (-not ${'$'}restarted -and ((Get-Date) - ${'$'}step).TotalSeconds -gt 20) { ${'$'}script:slept = ${'$'}true }
                  ${'$'}last = Get-Date
                }
                ${'$'}took = (Test-Path ${'$'}flag) -and -not (Mine)
                Say ("выход: мой запуск " + (Mine) + ", сменён новым " + ${'$'}took + ", приложение " + [bool](Get-Process -Id $pid -ErrorAction SilentlyContinue) + ", xray завершён " + ${'$'}p.HasExited)
                if (-not ${'$'}p.HasExited) { Stop-Process -Id ${'$'}p.Id -Force; ${'$'}p.WaitForExit(3000) | Out-Null }
                # Запуск уже перехватил новый сторож — его адаптер, маршруты и флаг
                # не трогаем: в 1.1.3 прежний сторож удалял адаптер нового, и связь
                # умирала через 20 секунд после подключения.
                if (-not ${'$'}took) {
                  ${'$'}t = Get-Date; while (((Get-Date) - ${'$'}t).TotalSeconds -lt 5 -and (TunNi)) { Start-Sleep -Milliseconds 150 }
                  Remove-OldQuick
                  route.exe DELETE ${'$'}srvIp | Out-Null
                  if (Test-Path ${'$'}ksMark) {
                    Remove-NetFirewallRule -Group ${'$'}ksGroup -ErrorAction SilentlyContinue
                    Unregister-ScheduledTask -TaskName ${'$'}ksTask -Confirm:${'$'}false -ErrorAction SilentlyContinue
                    Remove-Item ${'$'}ksMark -ErrorAction SilentlyContinue
                  }
                  foreach (${'$'}ip in ${'$'}script:peers.Keys) { route.exe DELETE ${'$'}ip | Out-Null }
                  Remove-Item ${'$'}flag, ${'$'}pulse, ${'$'}reload -ErrorAction SilentlyContinue
                }
                if ((Get-Content ${'$'}lock -ErrorAction SilentlyContinue) -eq "${'$'}PID") { Remove-Item ${'$'}lock -ErrorAction SilentlyContinue }
            """.trimIndent()

        // С BOM и CRLF, как и остальные скрипты.
        script.writeText("\uFEFF" + mainScript.replace("\n", "\r\n") + "\r\n")

        // Сторож запускается с правами администратора (запрос UAC).
        val elevate = "Start-Process powershell -Verb RunAs -WindowStyle Hidden " +
            "-ArgumentList ('-NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File \"' + " +
            "${q(script.path)} + '\"')"
        // ProcessBuilder passes an argument array, so no shell reparses it. PowerShell decodes
        // -EncodedCommand as Base64 of UTF-16LE text, which keeps the nested single and double
        // quotes intact. This unelevated powershell only asks for elevation. Start-Process without
        // -Wait returns as soon as the elevated process is launched.
        val proc = ProcessBuilder(
            "powershell", "-NoProfile", "-EncodedCommand",
            Core.encode("\$ProgressPreference = 'SilentlyContinue'; $elevate")
        ).redirectErrorStream(true).start()
        // Stderr is merged into stdout, so draining this one stream to the end before waitFor
        // keeps the child from blocking on a full pipe.
        val out = proc.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        // The exit code only tells whether the elevated launch was issued, not whether the
        // watchdog got going, hence the polling below.
        val code = proc.waitFor()
        // Only the first 200 characters of the output are logged, which is enough for an error
        // message and keeps the log short.
        Log.i("powershell: код $code ${out.take(200)}")
        // Не удалось поднять — снимаем флаг.
        if (code != 0) {
            // Without the flag, running() reports false at once.
            flag.delete()
            return false
        }
        // Ждём отметку сторожа до 10 с.
        for (i in 0 until 20) {
            // running() turns true once the flag is present and either the pulse is fresh or the
            // PID in run.lock is alive. The watchdog beats as one of its first steps.
            if (running()) return true
            // 20 rounds of 500 ms give the 10 s limit. delay suspends the coroutine instead of
            // blocking the IO thread.
            delay(500)
        }
        // The flag is kept here, unlike the launch-failure path. A watchdog that starts after this
        // timeout still finds its run id and carries on, and running() can report it later.
        Log.i("сторож не отметился")
        return false
    }
}
