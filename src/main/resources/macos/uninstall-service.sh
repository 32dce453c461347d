#!/bin/bash
# Plan B VPN: removes the service agent (run as root): boots the daemon out, clears its pf rules
# and removes what install-service.sh put down.
LABEL=app.planb.vpn.agent
launchctl bootout "system/$LABEL" >/dev/null 2>&1
pfctl -a com.apple/planb -F all >/dev/null 2>&1
rm -f "/Library/LaunchDaemons/$LABEL.plist"
rm -rf '/Library/Application Support/Plan B VPN Service' \
  '/Library/Application Support/Plan B VPN/ipc' '/Library/Application Support/Plan B VPN/state'
