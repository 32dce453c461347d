# Plan B VPN: removes the service agent (run elevated): its scheduled task, its Xray and
# kill-switch rules, and what install-service.ps1 put down.
$ProgressPreference = 'SilentlyContinue'
$task = 'Plan B VPN Service'
$base = Join-Path $env:ProgramData 'Plan B VPN'
$svc = Join-Path $env:ProgramFiles 'Plan B VPN Service'
Stop-ScheduledTask -TaskName $task -ErrorAction SilentlyContinue
Unregister-ScheduledTask -TaskName $task -Confirm:$false -ErrorAction SilentlyContinue
Get-Process xray -ErrorAction SilentlyContinue | Where-Object { $_.Path -eq (Join-Path $svc 'xray.exe') } | Stop-Process -Force -ErrorAction SilentlyContinue
Remove-NetFirewallRule -Group 'Plan B VPN kill-switch' -ErrorAction SilentlyContinue
Remove-Item -Recurse -Force $svc, (Join-Path $base 'ipc'), (Join-Path $base 'state') -ErrorAction SilentlyContinue
