# Plan B VPN: installs the service agent from <folder> (run elevated): the agent, xray, wintun and
# agent.version into the service folder, the ipc folder writable for users, and the scheduled task
# that runs the agent as SYSTEM at start-up and restarts it. Writes OK into <folder>\result.txt
# only when all of that worked.
param([Parameter(Mandatory = $true)][string]$Stage)
$ErrorActionPreference = 'Stop'
$ProgressPreference = 'SilentlyContinue'
$task = 'Plan B VPN Service'
$base = Join-Path $env:ProgramData 'Plan B VPN'
$svc = Join-Path $env:ProgramFiles 'Plan B VPN Service'
$result = Join-Path $Stage 'result.txt'
try {
  # An older agent goes first, with its Xray, so that its files can be replaced.
  if (Get-ScheduledTask -TaskName $task -ErrorAction SilentlyContinue) { Stop-ScheduledTask -TaskName $task }
  Get-Process xray -ErrorAction SilentlyContinue | Where-Object { $_.Path -eq (Join-Path $svc 'xray.exe') } | Stop-Process -Force
  New-Item -ItemType Directory -Force -Path $svc, (Join-Path $base 'ipc'), (Join-Path $base 'state') | Out-Null
  foreach ($f in 'agent.ps1', 'uninstall-service.ps1', 'xray.exe', 'wintun.dll', 'agent.version') {
    Copy-Item -Force (Join-Path $Stage $f) (Join-Path $svc $f)
  }
  # Users (S-1-5-32-545) may write the requests; the state folder keeps its read-only inheritance.
  icacls (Join-Path $base 'ipc') /grant '*S-1-5-32-545:(OI)(CI)M' | Out-Null
  if ($LASTEXITCODE -ne 0) { throw "icacls: $LASTEXITCODE" }
  $action = New-ScheduledTaskAction -Execute 'powershell.exe' `
    -Argument ('-NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File "' + (Join-Path $svc 'agent.ps1') + '"')
  $settings = New-ScheduledTaskSettingsSet -AllowStartIfOnBatteries -DontStopIfGoingOnBatteries -StartWhenAvailable `
    -ExecutionTimeLimit ([TimeSpan]::Zero) -RestartCount 999 -RestartInterval (New-TimeSpan -Minutes 1) -MultipleInstances IgnoreNew
  Register-ScheduledTask -TaskName $task -Action $action -Trigger (New-ScheduledTaskTrigger -AtStartup) -Settings $settings `
    -User 'SYSTEM' -RunLevel Highest -Force | Out-Null
  Start-ScheduledTask -TaskName $task
  Set-Content -Path $result -Value 'OK' -Encoding ASCII
} catch {
  Set-Content -Path $result -Value ('FAIL: ' + $_.Exception.Message) -Encoding UTF8
  exit 1
}
