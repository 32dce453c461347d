#!/bin/bash
# Plan B VPN: installs the service agent from <folder> (run as root): the agent, xray, prepare.js,
# uninstall-service.sh and agent.version into the service folder, the ipc folder writable for the
# app and the state folder readable, and a LaunchDaemon that runs the agent at load and keeps it
# alive. Writes OK into <folder>/result.txt only when all of that worked.
SRC=$1
BASE='/Library/Application Support/Plan B VPN'
SVC='/Library/Application Support/Plan B VPN Service'
LABEL=app.planb.vpn.agent
PLIST=/Library/LaunchDaemons/$LABEL.plist
fail() { echo "FAIL: $*" > "$SRC/result.txt"; echo "$*" >&2; exit 1; }

[ -d "$SRC" ] || { echo "usage: install-service.sh <folder>" >&2; exit 2; }
# An older agent goes first, with its tunnel.
launchctl bootout "system/$LABEL" >/dev/null 2>&1
mkdir -p "$SVC" || fail "нет папки службы"
for f in agent.sh xray prepare.js uninstall-service.sh agent.version; do
  cp "$SRC/$f" "$SVC/$f" || fail "не скопирован $f"
done
chown -R root:wheel "$SVC" && chmod 755 "$SVC" "$SVC/agent.sh" "$SVC/xray" "$SVC/uninstall-service.sh" ||
  fail "права на папку службы"
mkdir -p "$BASE/ipc" "$BASE/state" && chmod 777 "$BASE/ipc" && chmod 755 "$BASE" "$BASE/state" ||
  fail "папки ipc и state"

cat > "$PLIST" <<PLIST || fail "не записан $PLIST"
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0"><dict>
  <key>Label</key><string>$LABEL</string>
  <key>ProgramArguments</key><array><string>/bin/bash</string><string>$SVC/agent.sh</string></array>
  <key>RunAtLoad</key><true/>
  <key>KeepAlive</key><true/>
  <key>StandardOutPath</key><string>$BASE/state/agent.out</string>
  <key>StandardErrorPath</key><string>$BASE/state/agent.out</string>
</dict></plist>
PLIST
chown root:wheel "$PLIST" && chmod 644 "$PLIST" || fail "права на $PLIST"
launchctl bootstrap system "$PLIST" || fail "launchctl bootstrap"
echo OK > "$SRC/result.txt"
