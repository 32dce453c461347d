# Plan B VPN: the service agent. A scheduled task runs it as SYSTEM at start-up and restarts it; it
# drives Xray on the app's requests in the ipc folder and reports in the state folder:
#   ipc\request.json    {action: start|stop, runId, ts}: acted on once per new runId
#   ipc\config.json     the Xray config of a start; ipc\reload: restart Xray on the current config
#   ipc\killswitch.flag present while the kill switch is wanted (firewall rules while started)
#   state\state.json    {state: starting|up|down|error, runId, agent, note}
#   state\heartbeat     touched every second
# Per start it does what run.ps1 of WinLauncher does per connection: the pinned server routes, the
# adapter's address, the two /1 routes, DNS, the routes for RDP peers and the kill-switch firewall
# group.
$ProgressPreference = 'SilentlyContinue'
$base = Join-Path $env:ProgramData 'Plan B VPN'
$svc = Join-Path $env:ProgramFiles 'Plan B VPN Service'
$ipc = Join-Path $base 'ipc'; $stateDir = Join-Path $base 'state'
$req = Join-Path $ipc 'request.json'; $conf = Join-Path $ipc 'config.json'
$reload = Join-Path $ipc 'reload'; $ks = Join-Path $ipc 'killswitch.flag'
$xray = Join-Path $svc 'xray.exe'; $log = Join-Path $stateDir 'xray.log'
$runlog = Join-Path $stateDir 'run.log'; $beat = Join-Path $stateDir 'heartbeat'
$agent = [int]("" + (Get-Content (Join-Path $svc 'agent.version') -ErrorAction SilentlyContinue)).Trim([char]0xFEFF, ' ')
if (-not $agent) { $agent = 1 }
$tun = 'Plan B VPN'; $ksGroup = 'Plan B VPN kill-switch'; $guidFile = Join-Path $stateDir 'tun.guid'
$rdpPort = (Get-ItemProperty 'HKLM:\SYSTEM\CurrentControlSet\Control\Terminal Server\WinStations\RDP-Tcp' -ErrorAction SilentlyContinue).PortNumber
if (-not $rdpPort) { $rdpPort = 3389 }
New-Item -ItemType Directory -Force -Path $ipc, $stateDir | Out-Null

function Say($t) { Add-Content -Path $runlog -Value ((Get-Date -Format 'HH:mm:ss') + ' ' + $t) -Encoding UTF8 -ErrorAction SilentlyContinue }
function Beat { try { if (-not (Test-Path $beat)) { [IO.File]::WriteAllText($beat, '1') }; [IO.File]::SetLastWriteTimeUtc($beat, [DateTime]::UtcNow) } catch { } }
# state.json, replaced whole so that the app never reads half of it
function Report($s, $note = '') {
  $json = @{ state = $s; runId = $script:rid; agent = $agent; note = "$note" } | ConvertTo-Json -Compress
  $tmp = Join-Path $stateDir 'state.json.tmp'
  [IO.File]::WriteAllText($tmp, $json)
  Move-Item -Force $tmp (Join-Path $stateDir 'state.json')
}
function Request { try { Get-Content $req -Raw -ErrorAction Stop | ConvertFrom-Json } catch { $null } }

# The ordinary network towards the first server: the address Windows would answer from, its
# interface and gateway. Without the server's route, while the tunnel's /1 routes stand, that
# address is the tunnel's own: then the default route off the tunnel with the lowest metric.
function Uplink {
  $first = @($script:servers)[0]; if (-not $first) { return $null }
  $src = $null
  try { $u = New-Object Net.Sockets.UdpClient; $u.Connect($first, 443); $src = $u.Client.LocalEndPoint.Address; $u.Close() } catch { return $null }
  foreach ($ni in [Net.NetworkInformation.NetworkInterface]::GetAllNetworkInterfaces()) {
    if ($ni.Name -eq $tun) { continue }
    $pr = $ni.GetIPProperties()
    if (-not ($pr.UnicastAddresses | Where-Object { $_.Address.Equals($src) })) { continue }
    $gw = $pr.GatewayAddresses | Where-Object { $_.Address.AddressFamily -eq 'InterNetwork' -and "$($_.Address)" -ne '0.0.0.0' } | Select-Object -First 1
    $v4 = $pr.GetIPv4Properties()
    if (-not $gw -or -not $v4) { return $null }
    return [pscustomobject]@{ Name = $ni.Name; Index = $v4.Index; Gateway = "$($gw.Address)" }
  }
  $d = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | Where-Object { $_.InterfaceAlias -ne $tun } |
    Sort-Object { $_.RouteMetric + (Get-NetIPInterface -InterfaceIndex $_.ifIndex -AddressFamily IPv4).InterfaceMetric } | Select-Object -First 1
  if ($d) { return [pscustomobject]@{ Name = $d.InterfaceAlias; Index = $d.ifIndex; Gateway = $d.NextHop } }
  return $null
}
# A /32 route to $ip through the ordinary network.
function Pin-Host($ip) {
  route.exe DELETE $ip | Out-Null
  route.exe ADD $ip MASK 255.255.255.255 $script:up.Gateway METRIC 1 IF $script:up.Index | Out-Null
}
# /32 routes to the servers through the ordinary network, so that Xray's own connections to them
# do not enter its tunnel; set before Xray starts.
function Pin {
  foreach ($s in $script:servers) { route.exe DELETE $s | Out-Null }
  $script:up = Uplink
  if (-not $script:up) { Say 'обычной сети до сервера не нашлось'; return }
  foreach ($s in $script:servers) { Pin-Host $s }
  Say ('сеть: ' + $script:up.Name + ', шлюз ' + $script:up.Gateway + ', серверы: ' + ($script:servers -join ', '))
}
function Unpin { foreach ($s in $script:servers) { route.exe DELETE $s | Out-Null } }
# The route is gone when the network went (sleep, another Wi-Fi), or it left with the old network.
function Check-Pin {
  $now = Uplink
  if (-not $now) { return }
  if (-not $script:up -or $now.Index -ne $script:up.Index -or $now.Gateway -ne $script:up.Gateway -or
      @($script:servers | Where-Object { -not (Get-NetRoute -DestinationPrefix "$_/32" -ErrorAction SilentlyContinue) }).Count) {
    Pin; Say 'маршрут до сервера восстановлен'
  }
}
# The servers' addresses, from the config.
function Read-Servers {
  try {
    $c = Get-Content $conf -Raw -ErrorAction Stop | ConvertFrom-Json
    $script:servers = @($c.outbounds | ForEach-Object { $_.settings.vnext } | Where-Object { $_ } | ForEach-Object { $_.address } | Select-Object -Unique)
  } catch { $script:servers = @() }
}

function TunNi { [Net.NetworkInformation.NetworkInterface]::GetAllNetworkInterfaces() | Where-Object { $_.Name -eq $tun } | Select-Object -First 1 }

# A leftover adapter of the tunnel's name (Xray ended by force before Wintun removed it) keeps a
# new one from coming ("file already exists", problem code 0x1F): it goes before Xray starts. The
# quick way by the adapter's id in the registry (Xray derives it from the name; learnt from the live
# adapter), the full way through the adapter and PnP lists, hidden and broken ones too.
function Remove-OldQuick {
  $g = Get-Content $guidFile -ErrorAction SilentlyContinue
  if (-not $g) { $g = '{CAD6C169-EA44-1E1E-5172-F44C8358BE93}' }
  if (Test-Path "HKLM:\SYSTEM\CurrentControlSet\Enum\SWD\WINTUN\$g") {
    pnputil /remove-device "SWD\WINTUN\$g" | Out-Null
    Say ('удалён старый адаптер SWD\WINTUN\' + $g)
  }
}
function Remove-OldAdapters {
  Beat
  $ids = @()
  $ids += Get-NetAdapter -IncludeHidden -ErrorAction SilentlyContinue | Where-Object { $_.Name -like ($tun + '*') } | ForEach-Object { $_.PnPDeviceID }
  $ids += Get-PnpDevice -Class Net -ErrorAction SilentlyContinue | Where-Object { $_.FriendlyName -like ($tun + '*') } | ForEach-Object { $_.InstanceId }
  # Adapters that Xray left behind go by their description; only inactive ones, since an active
  # one may be another program's.
  $ids += Get-PnpDevice -Class Net -ErrorAction SilentlyContinue | Where-Object { $_.FriendlyName -like 'Xray Tunnel*' -and $_.Status -ne 'OK' } | ForEach-Object { $_.InstanceId }
  foreach ($id in ($ids | Where-Object { $_ } | Select-Object -Unique)) {
    pnputil /remove-device "$id" | Out-Null
    Say ('удалён старый адаптер ' + $id); Beat
  }
  Beat
}
# Wintun gave up: what it writes when Windows did not bring the adapter up within 15 s.
function Wintun-Failed {
  (Test-Path "$log.err") -and (Select-String -Path "$log.err" -Pattern 'Timed out waiting for device query|Failed to setup adapter|Error creating interface' -Quiet)
}
# One try: Xray and its adapter, the address, the two /1 routes and DNS; the adapter comes anew with
# every start of Xray. $Patience: how many 250 ms steps to wait for the adapter to appear at all.
# $true when the address and both routes stood.
function Start-CoreOnce([int]$Patience = 120) {
  if ($Patience -le 20) { Remove-OldQuick } else { Remove-OldAdapters }
  $t0 = Get-Date
  $script:p = Start-Process -FilePath $xray -ArgumentList "run -c `"$conf`"" -NoNewWindow -PassThru -RedirectStandardOutput $log -RedirectStandardError "$log.err"
  Say ('xray запущен, pid ' + $script:p.Id)
  $ad = $null
  while (((Get-Date) - $t0).TotalSeconds -lt 30) {
    $ad = TunNi
    if ($ad -and "$($ad.OperationalStatus)" -eq 'Up') { break }
    if ($script:p.HasExited -or (Wintun-Failed)) { break }
    if (-not $ad -and ((Get-Date) - $t0).TotalMilliseconds -ge $Patience * 250) { break }
    Start-Sleep -Milliseconds 100; Beat
  }
  if (-not $ad -or $script:p.HasExited -or (Wintun-Failed)) {
    if (-not $script:p.HasExited) { Stop-Process -Id $script:p.Id -Force -ErrorAction SilentlyContinue; $script:p.WaitForExit(3000) | Out-Null }
    Say ('адаптер не готов за ' + [int]((Get-Date) - $t0).TotalMilliseconds + ' мс, xray завершён: ' + $script:p.HasExited + ', Wintun сдался: ' + (Wintun-Failed))
    return $false
  }
  Set-Content $guidFile $ad.Id -ErrorAction SilentlyContinue
  netsh interface ipv4 set interface "$tun" dadtransmits=0 metric=1 | Out-Null
  $a = $null
  for ($k = 0; $k -lt 60; $k++) {
    if ($k % 15 -eq 0) { netsh interface ipv4 set address name="$tun" static 172.19.0.2 255.255.255.252 | Out-Null }
    $ni = TunNi
    $a = if ($ni) { $ni.GetIPProperties().UnicastAddresses | Where-Object { "$($_.Address)" -eq '172.19.0.2' } | Select-Object -First 1 }
    if ($a -and "$($a.DuplicateAddressDetectionState)" -eq 'Preferred') { break }
    Start-Sleep -Milliseconds 100; Beat
  }
  $have = 0
  for ($k = 0; $k -lt 20 -and $have -lt 2; $k++) {
    foreach ($net in '0.0.0.0/1', '128.0.0.0/1') { netsh interface ipv4 add route $net "$tun" metric=1 store=active | Out-Null }
    $have = @(route.exe print -4 | Where-Object { $_ -match '^\s*(0\.0\.0\.0|128\.0\.0\.0)\s+128\.0\.0\.0\s+.+?\s172\.19\.0\.2\s' }).Count
    if ($have -lt 2) { Start-Sleep -Milliseconds 200; Beat }
  }
  netsh interface ipv4 set dnsservers name="$tun" static 1.1.1.1 primary validate=no | Out-Null
  netsh interface ipv4 add dnsservers name="$tun" 8.8.8.8 index=2 validate=no | Out-Null
  Say ('адрес 172.19.0.2: ' + $(if ($a) { "$($a.DuplicateAddressDetectionState)" } else { 'нет' }) + ', маршруты через туннель: ' + $have + ' из 2, всего ' + [int]((Get-Date) - $t0).TotalMilliseconds + ' мс')
  return ($have -ge 2)
}
# Up to three tries, the first short: the second usually passes, the driver already warm.
function Start-Core {
  for ($try = 1; $try -le 3; $try++) {
    if (Start-CoreOnce -Patience $(if ($try -eq 1) { 20 } else { 120 })) { return $true }
    Say ('попытка ' + $try + ' не удалась')
    Stop-Core
  }
  return $false
}
function Stop-Core {
  if ($script:p -and -not $script:p.HasExited) { Stop-Process -Id $script:p.Id -Force -ErrorAction SilentlyContinue; $script:p.WaitForExit(3000) | Out-Null }
  $t = Get-Date
  while (((Get-Date) - $t).TotalSeconds -lt 8 -and (TunNi)) { Beat; Start-Sleep -Milliseconds 150 }
  $script:p = $null
}

# RDP from outside: the answers to a peer go past the tunnel, by a /32 route through the ordinary
# network; through the tunnel they would leave from the server's address and the session would
# drop. A route only for a peer seen twice running (RDP is scanned from many addresses), at most
# 64; -Now: at once (the session of the moment, at the start).
$script:peers = @{}; $script:seen = @{}; $script:capSaid = $false
function Keep-Rdp([switch]$Now) {
  $ips = @([Net.NetworkInformation.IPGlobalProperties]::GetIPGlobalProperties().GetActiveTcpConnections() |
    Where-Object { $_.LocalEndPoint.Port -eq $rdpPort -and $_.State -eq 'Established' } |
    ForEach-Object { $a = $_.RemoteEndPoint.Address; if ($a.IsIPv4MappedToIPv6) { $a = $a.MapToIPv4() }; "$a" } | Select-Object -Unique)
  $count = @{}
  foreach ($ip in $ips) { $count[$ip] = 1 + [int]$script:seen[$ip] }
  $script:seen = $count
  foreach ($ip in $ips) {
    if (-not $Now -and $count[$ip] -lt 2) { continue }
    if ($script:peers.Count -ge 64) { if (-not $script:capSaid) { Say 'RDP: маршрутов уже 64 — новых не ставлю'; $script:capSaid = $true }; return }
    if ($script:peers.ContainsKey($ip) -or $ip -notmatch '^\d+\.\d+\.\d+\.\d+$' -or $ip -match '^(10\.|127\.|169\.254\.|192\.168\.|172\.(1[6-9]|2\d|3[01])\.)') { continue }
    if (-not $script:up) { $script:up = Uplink }
    if (-not $script:up) { return }
    Pin-Host $ip
    $script:peers[$ip] = $true
    Say ('RDP с ' + $ip + ' (порт ' + $rdpPort + '): ответы мимо туннеля')
  }
}
function Unpin-Rdp { foreach ($ip in $script:peers.Keys) { route.exe DELETE $ip | Out-Null }; $script:peers = @{}; $script:seen = @{} }

# The public IPv4 ranges, as from-to strings: all but the private and special networks and the
# servers (Core.publicRanges).
function Public-Ranges {
  function ToL($ip) { $q = $ip.Split('.'); [int64]$q[0] * 16777216 + [int64]$q[1] * 65536 + [int64]$q[2] * 256 + [int64]$q[3] }
  function ToIp([int64]$v) { '{0}.{1}.{2}.{3}' -f (($v -shr 24) -band 255), (($v -shr 16) -band 255), (($v -shr 8) -band 255), ($v -band 255) }
  $ex = @()
  foreach ($r in @('0.0.0.0', '0.255.255.255'), @('10.0.0.0', '10.255.255.255'), @('127.0.0.0', '127.255.255.255'),
      @('169.254.0.0', '169.254.255.255'), @('172.16.0.0', '172.31.255.255'), @('192.168.0.0', '192.168.255.255'),
      @('224.0.0.0', '255.255.255.255')) { $ex += , @((ToL $r[0]), (ToL $r[1])) }
  foreach ($s in $script:servers) { if ($s -match '^\d+\.\d+\.\d+\.\d+$') { $v = ToL $s; $ex += , @($v, $v) } }
  $out = @(); $pos = [int64]0
  foreach ($r in ($ex | Sort-Object { $_[0] })) {
    if ($r[0] -gt $pos) { $out += (ToIp $pos) + '-' + (ToIp ($r[0] - 1)) }
    $pos = [Math]::Max($pos, $r[1] + 1)
  }
  if ($pos -le 4294967295) { $out += (ToIp $pos) + '-255.255.255.255' }
  $out
}
# Kill switch: while started and wanted, firewall rules block the public addresses (but the
# servers), public IPv6 and DNS on every adapter but the tunnel's. The rules name the servers, so
# they are made anew when a reload brings other ones. Each step beats: they can take seconds.
function Set-KillSwitch {
  $want = $script:running -and (Test-Path $ks)
  $names = $script:servers -join ','
  if ($want -eq $script:ksOn -and (-not $want -or $names -eq $script:ksFor)) { return }
  Remove-NetFirewallRule -Group $ksGroup -ErrorAction SilentlyContinue; Beat
  $script:ksOn = $want; $script:ksFor = $names
  if (-not $want) { Say 'kill-switch выключен'; return }
  $ifs = @(Get-NetAdapter -ErrorAction SilentlyContinue | Where-Object { $_.Name -ne $tun } | ForEach-Object { $_.Name }); Beat
  if (-not $ifs) { Say 'kill-switch: адаптеров нет'; return }
  $r = @{ Group = $ksGroup; Direction = 'Outbound'; Action = 'Block'; Profile = 'Any'; InterfaceAlias = $ifs; ErrorAction = 'SilentlyContinue' }
  New-NetFirewallRule @r -DisplayName 'Plan B VPN: мимо туннеля (IPv4)' -RemoteAddress @(Public-Ranges) | Out-Null; Beat
  New-NetFirewallRule @r -DisplayName 'Plan B VPN: мимо туннеля (IPv6)' -RemoteAddress '2000::/3' | Out-Null; Beat
  New-NetFirewallRule @r -DisplayName 'Plan B VPN: DNS мимо туннеля (UDP)' -Protocol UDP -RemotePort 53 | Out-Null; Beat
  New-NetFirewallRule @r -DisplayName 'Plan B VPN: DNS мимо туннеля (TCP)' -Protocol TCP -RemotePort 53 | Out-Null; Beat
  Say ('kill-switch включён, адаптеры: ' + ($ifs -join ', '))
}

function Stop-All {
  Stop-Core; Unpin; Unpin-Rdp
  $script:running = $false; Set-KillSwitch
}
function Do-Start {
  if ($script:running) { Stop-All }
  Report 'starting'
  Say ('запуск ' + $script:rid)
  if (-not (Test-Path $conf)) { Say 'нет настроек'; Report 'error' 'нет config.json'; return }
  Read-Servers; Pin; Keep-Rdp -Now
  if (-not (Start-Core)) {
    $note = (Get-Content "$log.err" -Tail 2 -ErrorAction SilentlyContinue) -join ' '
    Stop-All; Report 'error' ('xray: ' + $note); return
  }
  $script:running = $true; Set-KillSwitch
  Beat; Report 'up'
}
function Do-Stop { Stop-All; Report 'down'; Say ('остановлено (' + $script:rid + ')') }

# Rules and Xray left by an agent that was ended go first.
Remove-NetFirewallRule -Group $ksGroup -ErrorAction SilentlyContinue
Get-Process xray -ErrorAction SilentlyContinue | Where-Object { $_.Path -eq $xray } | Stop-Process -Force -ErrorAction SilentlyContinue
Say ('агент ' + $agent + ' запущен')
$script:running = $false; $script:ksOn = $false; $script:ksFor = ''; $script:p = $null; $script:servers = @(); $script:up = $null
$script:rid = ''; $last = ''; $n = 0; $prev = Get-Date
while ($true) {
  Beat
  try {
    $r = Request
    if ($r -and $r.runId -and $r.runId -ne $last) {
      $last = $r.runId; $script:rid = $r.runId
      if ($r.action -eq 'start') { Do-Start } elseif ($r.action -eq 'stop') { Do-Stop }
      # The pause that tells a sleep is counted without the time the request took.
      $prev = Get-Date
    }
    if ($script:running) {
      if (((Get-Date) - $prev).TotalSeconds -gt 20) {
        # Woke from sleep: wait for the network up to 30 s, repair the routes, restart Xray.
        Say 'проснулись после сна'
        for ($j = 0; $j -lt 30 -and -not (Uplink); $j++) { Beat; Start-Sleep -Seconds 1 }
        Check-Pin; Stop-Core; Start-Core | Out-Null
      } elseif (Test-Path $reload) {
        Remove-Item $reload -ErrorAction SilentlyContinue
        Say 'перезапуск xray по просьбе приложения'
        Stop-Core; Read-Servers; Pin; Start-Core | Out-Null
      } elseif (-not $script:p -or $script:p.HasExited) {
        Say 'xray завершился — перезапускаю'
        Start-Core | Out-Null
      } elseif ($n % 5 -eq 0) {
        Check-Pin
      }
      if ($n % 2 -eq 0) { Keep-Rdp }
    } else {
      Remove-Item $reload -ErrorAction SilentlyContinue
    }
    Set-KillSwitch
  } catch {
    # A failed step goes to the log; the agent lives on.
    Say ('ошибка в цикле: ' + $_.Exception.Message)
  }
  $n++; $prev = Get-Date
  Start-Sleep -Seconds 1
}
