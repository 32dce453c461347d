#!/bin/bash
# Plan B VPN: the service agent. launchd runs it as root and keeps it alive; it drives Xray on the
# app's requests in the ipc folder and reports in the state folder:
#   ipc/request.json    {action: start|stop, runId, ts}: acted on once per new runId
#   ipc/config.json     the Xray config of a start; ipc/reload: restart Xray on the current config
#   ipc/killswitch.flag present while the kill switch is wanted (pf rules while started)
#   state/state.json    {state: starting|up|down|error, runId, agent, note}
#   state/heartbeat     touched every second
BASE='/Library/Application Support/Plan B VPN'
SVC='/Library/Application Support/Plan B VPN Service'
IPC="$BASE/ipc"; STATE="$BASE/state"
REQ="$IPC/request.json"; CONF="$IPC/config.json"; RELOAD="$IPC/reload"; KS="$IPC/killswitch.flag"
XRAY="$SVC/xray"; LOG="$STATE/xray.log"; RUNLOG="$STATE/run.log"; BEAT="$STATE/heartbeat"
AGENT=$(cat "$SVC/agent.version" 2>/dev/null || echo 1)
TUN=utun217; ANCHOR=com.apple/planb
mkdir -p "$IPC" "$STATE"

say() { echo "$(date '+%H:%M:%S') $*" >> "$RUNLOG"; }
# state.json, replaced whole so that the app never reads half of it
report() {
  printf '{"state":"%s","runId":"%s","agent":%s,"note":"%s"}\n' "$1" "$RID" "$AGENT" "$2" > "$STATE/state.json.tmp" &&
    mv -f "$STATE/state.json.tmp" "$STATE/state.json"
}
field() { sed -n "s/.*\"$1\" *: *\"\([^\"]*\)\".*/\1/p" "$REQ" 2>/dev/null; }

# The ordinary network: its gateway from the default route (tunnels skipped), as run.sh does.
gw() { netstat -rn -f inet 2>/dev/null | awk '$1=="default" && $2 !~ /^link/ && $4 !~ /^utun/ {print $2; exit}'; }
# Host routes to the servers through the old gateway, so that Xray's own connections to them do
# not enter its tunnel.
pin() {
  for s in $SRVS; do
    route -q -n delete -host "$s" >/dev/null 2>&1
    if [ -n "$GW" ]; then route -q -n add -host "$s" "$GW" >/dev/null 2>&1
    else route -q -n add -host "$s" -interface "$DEV" >/dev/null 2>&1; fi
  done
}
unpin() { for s in $SRVS; do route -q -n delete -host "$s" >/dev/null 2>&1; done; }
# macOS drops the host routes with the network (sleep, another Wi-Fi): put them back.
check_pin() {
  G=$(gw); [ -z "$G" ] && return
  for s in $SRVS; do
    cur=$(route -n get "$s" 2>/dev/null | awk '/interface:/{print $2}')
    if [ "$G" != "$GW" ] || [ "$cur" = "$TUN" ] || [ -z "$cur" ]; then
      GW=$G; pin; say "маршрут до сервера восстановлен через $GW (был: ${cur:-нет})"; return
    fi
  done
}

dns_set() {
  SVCN=$(networksetup -listnetworkserviceorder 2>/dev/null | awk -v d="$DEV" '/^\([0-9]+\)/{n=$0; sub(/^\([0-9]+\) /,"",n)} index($0,"Device: "d")"){print n; exit}')
  OLD=$(networksetup -getdnsservers "$SVCN" 2>/dev/null | tr '\n' ' ')
  [ -n "$SVCN" ] && networksetup -setdnsservers "$SVCN" 1.1.1.1 8.8.8.8
}
dns_restore() {
  if [ -n "$SVCN" ]; then
    case "$OLD" in *"any DNS"*|"") networksetup -setdnsservers "$SVCN" empty ;;
      *) networksetup -setdnsservers "$SVCN" $OLD ;; esac
  fi
  SVCN=
}

# Xray and the two /1 routes into its tunnel; the device comes anew with every start.
start_core() {
  "$XRAY" run -c "$CONF" > "$LOG" 2>&1 &
  XP=$!
  i=0
  while [ $i -lt 50 ] && ! ifconfig "$TUN" >/dev/null 2>&1 && kill -0 $XP 2>/dev/null; do
    sleep 0.1; i=$((i+1)); [ $((i % 10)) -eq 0 ] && touch "$BEAT"
  done
  route -q -n add -net 0.0.0.0/1 -interface "$TUN" >/dev/null 2>&1
  route -q -n add -net 128.0.0.0/1 -interface "$TUN" >/dev/null 2>&1
  say "xray запущен ($XP)"
}
stop_core() {
  [ -n "$XP" ] || return
  kill $XP 2>/dev/null
  i=0; while [ $i -lt 20 ] && kill -0 $XP 2>/dev/null; do sleep 0.1; i=$((i+1)); done
  kill -9 $XP 2>/dev/null; wait $XP 2>/dev/null
  route -q -n delete -net 0.0.0.0/1 -interface "$TUN" >/dev/null 2>&1
  route -q -n delete -net 128.0.0.0/1 -interface "$TUN" >/dev/null 2>&1
  XP=
}

# Kill switch: while started and wanted, pf lets out only the tunnel, the servers and the local
# network. The rules name the servers, so they are loaded anew when a reload brings other ones.
ks_apply() {
  if [ "$RUNNING" = 1 ] && [ -f "$KS" ]; then
    [ "$KSON" = 1 ] && [ "$KSFOR" = "$SRVS" ] && return
    {
      echo "pass out quick on lo0 all"
      echo "pass out quick on $TUN all"
      for s in $SRVS; do echo "pass out quick inet to $s"; done
      echo "pass out quick inet to { 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16, 169.254.0.0/16, 224.0.0.0/4, 255.255.255.255 }"
      echo "pass out quick inet proto udp from any port 68 to any port 67"
      echo "block drop out quick inet all"
      echo "block drop out quick inet6 to 2000::/3"
    } | pfctl -a "$ANCHOR" -f - >/dev/null 2>&1
    [ "$KSON" = 1 ] || PFTOKEN=$(pfctl -E 2>&1 | awk '/Token/{print $NF}')
    KSON=1; KSFOR=$SRVS; say "kill-switch включён, серверы: $(echo $SRVS)"
  elif [ "$KSON" = 1 ]; then
    pfctl -a "$ANCHOR" -F all >/dev/null 2>&1
    [ -n "$PFTOKEN" ] && pfctl -X "$PFTOKEN" >/dev/null 2>&1
    KSON=0; PFTOKEN=; say "kill-switch выключен"
  fi
}

# The servers' addresses, from the config (macOS has no JSON tool in its shell), pinned.
servers() {
  unpin
  SRVS=$(osascript -l JavaScript "$SVC/prepare.js" "$(cat "$CONF")" 2>>"$RUNLOG")
  DEV=$(route -n get default 2>/dev/null | awk '/interface:/{print $2}')
  GW=$(gw); pin
}

stop_all() {
  stop_core; unpin; dns_restore
  RUNNING=0; ks_apply
}

do_start() {
  [ "$RUNNING" = 1 ] && stop_all
  report starting ""
  say "запуск $RID"
  if [ ! -s "$CONF" ]; then say "нет настроек"; report error "нет config.json"; return; fi
  servers
  say "сеть $DEV, шлюз $GW, серверы: $(echo $SRVS)"
  start_core
  sleep 1; touch "$BEAT"
  if ! kill -0 "$XP" 2>/dev/null; then
    note=$(tail -n 2 "$LOG" 2>/dev/null | tr '\n"\\' '   ')
    say "xray не запустился: $note"
    XP=; unpin; report error "xray: $note"; return
  fi
  dns_set
  RUNNING=1; ks_apply
  report up ""
}

do_stop() {
  stop_all
  report down ""
  say "остановлено ($RID)"
}

trap 'stop_all; report down "агент остановлен"; exit 0' TERM INT

say "агент $AGENT запущен"
RUNNING=0; KSON=0; XP=; SRVS=; SVCN=; RID=; LAST=; n=0; last=$(date +%s)
while true; do
  touch "$BEAT"
  id=$(field runId)
  if [ -n "$id" ] && [ "$id" != "$LAST" ]; then
    LAST=$id; RID=$id
    case "$(field action)" in
      start) do_start ;;
      stop) do_stop ;;
    esac
  fi
  now=$(date +%s)
  if [ "$RUNNING" = 1 ]; then
    if [ $((now - last)) -gt 20 ]; then
      # The Mac slept: wait for the network up to 30 s, repair the routes, restart Xray so that
      # it drops the connections that died in sleep.
      say "проснулись после паузы $((now - last)) с"
      j=0; while [ $j -lt 30 ] && [ -z "$(gw)" ]; do touch "$BEAT"; sleep 1; j=$((j+1)); done
      check_pin; stop_core; start_core
    elif [ -f "$RELOAD" ]; then
      rm -f "$RELOAD"
      say "перезапуск xray по просьбе приложения"
      stop_core; servers; start_core
    elif ! kill -0 "$XP" 2>/dev/null; then
      say "xray завершился — перезапускаю"
      start_core
    elif [ $((n % 3)) -eq 0 ]; then
      check_pin
    fi
  else
    rm -f "$RELOAD"
  fi
  ks_apply
  n=$((n+1)); last=$(date +%s)
  sleep 1
done
