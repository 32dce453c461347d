/*
 * Starts xray in tun mode on macOS by writing a shell watchdog script and a launchd plist into
 * dir, then installing that plist as a system daemon through an osascript administrator prompt.
 * Under launchd the script runs as root. It pins a host route to the server, starts xray, points
 * the two IPv4 halves at the tun device and sets DNS. It then loops while the flag file exists and
 * both the app and xray are alive, touching the pulse file each second. On exit it removes its
 * routes, restores the old DNS servers and deletes the flag, pulse and reload files, which are the
 * state the app and the script share.
 */
package app.planb.vpn.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** macOS: xray в режиме tun через самописный сторож-демон launchd. */
internal object MacLauncher : BaseLauncher() {

    /**
     * Only an os.arch containing aarch64 selects arm64; every other value, such as x86_64, falls
     * back to x64 and picks /core/macos-x64/xray.
     */
    private val arch = if (System.getProperty("os.arch").contains("aarch64")) "arm64" else "x64"

    /**
     * Extracted again on every start, so the binary here always matches the packaged resource.
     */
    private val xray = File(dir, "core/xray")
    /**
     * Regenerated on each start, because it embeds this run's paths, app pid, server address and
     * tun name.
     */
    private val script = File(dir, "run.sh")
    /**
     * Written under the user's dir, then copied by root to daemonPlist.
     */
    private val plist = File(dir, "tunnel.plist")
    /**
     * The script overwrites this with a timestamp and its uid as soon as it runs; start reads it
     * only to explain a failed launch.
     */
    private val started = File(dir, "run.started")

    /**
     * Serves as the launchd Label, the daemon plist file name and the target of bootout, so all
     * three must stay equal.
     */
    private const val label = "app.planb.vpn.tunnel"
    /**
     * The script deletes this file first thing, so the job is not reloaded at boot, though the
     * bootstrapped job keeps running.
     */
    private const val daemonPlist = "/Library/LaunchDaemons/$label.plist"

    /**
     * Returns false when the osascript call exits non-zero or running() does not turn true within
     * about 8 seconds.
     */
    override suspend fun start(configJson: String): Boolean = withContext(Dispatchers.IO) {
        val server = Core.serverIp

        extract("/core/macos-$arch/xray", xray, executable = true)
        // The config and flag must exist before the daemon starts, since xray reads CONF at once
        // and the loop runs only while FLAG exists.
        conf.writeText(configJson)
        flag.writeText("1")
        // Removing the old pulse means a pulse file seen later was touched by the new watchdog.
        pulse.delete()
        // The watchdog checks this pid with kill -0 each second and tears the tunnel down once the
        // app process is gone.
        val pid = ProcessHandle.current().pid()
        val tunDev = Core.tunName

        script.writeText(
            """
            #!/bin/sh
            # Plan B VPN: сторож туннеля. Запускает его launchd с правами
            # администратора — так он не зависит от сеанса, в котором дали пароль.
            XRAY='${xray.path}'; CONF='${conf.path}'; FLAG='${flag.path}'
            PULSE='${pulse.path}'; LOG='${log.path}'; APP=$pid; SRV='$server'; TUN='$tunDev'
            RELOAD='${reloadFile.path}'; RUNLOG='${runLog.path}'
            # Файл задания сразу убираем: после перезагрузки мака туннель не
            # должен подниматься сам, без человека.
            rm -f '$daemonPlist'
            say() { echo "${'$'}(date '+%H:%M:%S') $*" >> "${'$'}RUNLOG"; }
            : > "${'$'}RUNLOG"
            echo "${'$'}(date '+%H:%M:%S') сторож запущен, uid=${'$'}(id -u)" > '${started.path}'
            say "сторож запущен, приложение ${'$'}APP"
            touch "${'$'}PULSE"
            rm -f "${'$'}RELOAD"
            DEV=${'$'}(route -n get default 2>/dev/null | awk '/interface:/{print ${'$'}2}')
            SVC=${'$'}(networksetup -listnetworkserviceorder | awk -v d="${'$'}DEV" '/^\([0-9]+\)/{n=${'$'}0; sub(/^\([0-9]+\) /,"",n)} index(${'$'}0,"Device: "d")"){print n; exit}')
            OLD=${'$'}(networksetup -getdnsservers "${'$'}SVC" 2>/dev/null | tr '\n' ' ')
            # Шлюз обычной сети — из строки default таблицы маршрутов, как в
            # wg-quick; туннели (utun) пропускаем.
            gw() { netstat -rn -f inet | awk '${'$'}1=="default" && ${'$'}2 !~ /^link/ && ${'$'}4 !~ /^utun/ {print ${'$'}2; exit}'; }
            # До сервера — отдельный маршрут через роутер, иначе соединения Xray
            # к серверу уйдут в его же туннель. Ставим до запуска Xray: его
            # первые запросы к серверу идут сразу.
            pin() { route -q -n delete -host "${'$'}SRV" >/dev/null 2>&1
              if [ -n "${'$'}1" ]; then route -q -n add -host "${'$'}SRV" "${'$'}1"; else route -q -n add -host "${'$'}SRV" -interface "${'$'}DEV"; fi; }
            GW=${'$'}(gw); pin "${'$'}GW"
            say "сеть ${'$'}DEV, шлюз ${'$'}GW, служба ${'$'}SVC"
            # Маршрут до сервера на месте? macOS стирает его вместе с Wi-Fi (сон,
            # смена сети), а шлюз после этого прежний — одной проверки «сменился
            # ли шлюз» мало. Так и было 28.09: после сна Xray не мог достучаться
            # до сервера, а приложение писало «Подключено».
            check_pin() {
              G=${'$'}(gw); [ -z "${'$'}G" ] && return
              cur=${'$'}(route -n get "${'$'}SRV" 2>/dev/null | awk '/interface:/{print ${'$'}2}')
              if [ "${'$'}G" != "${'$'}GW" ] || [ "${'$'}cur" = "${'$'}TUN" ] || [ -z "${'$'}cur" ]; then
                GW=${'$'}G; pin "${'$'}GW"; say "маршрут до сервера восстановлен через ${'$'}GW (был: ${'$'}{cur:-нет})"
              fi
            }
            # Xray и маршруты в его туннель. Xray только поднимает utun217 —
            # маршруты ставим сами: весь IPv4 двумя половинами, они точнее
            # маршрута по умолчанию; локальная сеть ещё точнее и идёт напрямую.
            # При перезапуске устройство появляется заново — ставим каждый раз.
            start_core() {
              "${'$'}XRAY" run -c "${'$'}CONF" > "${'$'}LOG" 2>&1 &
              XP=${'$'}!
              i=0; while [ ${'$'}i -lt 50 ] && ! ifconfig "${'$'}TUN" >/dev/null 2>&1; do sleep 0.1; i=${'$'}((i+1)); done
              route -q -n add -net 0.0.0.0/1 -interface "${'$'}TUN" >/dev/null 2>&1
              route -q -n add -net 128.0.0.0/1 -interface "${'$'}TUN" >/dev/null 2>&1
              say "xray запущен (${'$'}XP)"
            }
            stop_core() {
              kill ${'$'}XP 2>/dev/null
              i=0; while [ ${'$'}i -lt 20 ] && kill -0 ${'$'}XP 2>/dev/null; do sleep 0.1; i=${'$'}((i+1)); done
              kill -9 ${'$'}XP 2>/dev/null
            }
            start_core
            [ -n "${'$'}SVC" ] && networksetup -setdnsservers "${'$'}SVC" 1.1.1.1 8.8.8.8
            # Снимок состояния через 4 с: поднялось ли устройство туннеля, какие
            # маршруты, включён ли файервол, проходит ли запрос через туннель.
            ( sleep 4; {
              echo "== интерфейс по умолчанию: ${'$'}DEV, шлюз: ${'$'}GW, служба: ${'$'}SVC"
              echo "== ${'$'}TUN"; ifconfig "${'$'}TUN" 2>&1
              echo "== маршруты"; netstat -rn -f inet 2>&1 | head -25
              echo "== куда идёт сервер"; route -n get "${'$'}SRV" 2>&1 | grep -E 'interface|gateway'
              echo "== файервол pf"; pfctl -si 2>&1 | head -3; pfctl -sr 2>/dev/null | head -8
              echo "== другие туннели"; ifconfig | awk '/^utun/{i=${'$'}1} /inet /{if(i!="")print i, ${'$'}2}'
              echo "== запрос через туннель (адрес, с которого он пришёл)"; curl -s -m 6 -H 'Host: vpn.service.example' 'http://${Core.INNER}/ip'; echo
              echo "== DNS"; scutil --dns 2>&1 | grep -m3 nameserver
            } > '${File(dir, "run.diag").path}' 2>&1 ) &
            n=0; last=${'$'}(date +%s)
            while [ -f "${'$'}FLAG" ] && kill -0 ${'$'}APP 2>/dev/null && kill -0 ${'$'}XP 2>/dev/null; do
              touch "${'$'}PULSE"; sleep 1; n=${'$'}((n+1))
              now=${'$'}(date +%s)
              if [ ${'$'}((now - last)) -gt 20 ]; then
                # Мак спал. Сеть после пробуждения поднимается не сразу — ждём
                # шлюз до 30 с, чиним маршрут и перезапускаем Xray, чтобы он не
                # держался за соединения, умершие во сне.
                say "проснулись после паузы ${'$'}((now - last)) с"
                j=0; while [ ${'$'}j -lt 30 ] && [ -z "${'$'}(gw)" ]; do touch "${'$'}PULSE"; sleep 1; j=${'$'}((j+1)); done
                check_pin; stop_core; start_core
              elif [ -f "${'$'}RELOAD" ]; then
                rm -f "${'$'}RELOAD"
                say "перезапуск xray по просьбе приложения"
                check_pin; stop_core; start_core
              elif [ ${'$'}((n % 3)) -eq 0 ]; then
                check_pin
              fi
              last=${'$'}(date +%s)
            done
            say "выход: флаг ${'$'}([ -f "${'$'}FLAG" ] && echo есть || echo нет), приложение ${'$'}(kill -0 ${'$'}APP 2>/dev/null && echo живо || echo нет), xray ${'$'}(kill -0 ${'$'}XP 2>/dev/null && echo жив || echo завершён)"
            route -q -n delete -net 0.0.0.0/1 -interface "${'$'}TUN" 2>/dev/null
            route -q -n delete -net 128.0.0.0/1 -interface "${'$'}TUN" 2>/dev/null
            route -q -n delete -host "${'$'}SRV" 2>/dev/null
            kill ${'$'}XP 2>/dev/null; sleep 1; kill -9 ${'$'}XP 2>/dev/null
            if [ -n "${'$'}SVC" ]; then
              case "${'$'}OLD" in *"any DNS"*|"") networksetup -setdnsservers "${'$'}SVC" empty ;;
                *) networksetup -setdnsservers "${'$'}SVC" ${'$'}OLD ;; esac
            fi
            rm -f "${'$'}FLAG" "${'$'}PULSE" "${'$'}RELOAD"
        """.trimIndent() + "\n",
        )

        // RunAtLoad starts the script as soon as it is bootstrapped, and KeepAlive false stops
        // launchd restarting it after exit. Its stderr lands in run.err, which start reads on
        // failure.
        plist.writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
              <key>Label</key><string>$label</string>
              <key>ProgramArguments</key><array><string>/bin/sh</string><string>${script.path}</string></array>
              <key>RunAtLoad</key><true/>
              <key>KeepAlive</key><false/>
              <key>StandardErrorPath</key><string>${File(dir, "run.err").path}</string>
            </dict></plist>
        """.trimIndent(),
        )

        // Clearing the marker before bootstrap means any marker found later was written by this
        // launch.
        started.delete()
        // bootout first unloads a job with the same label left over from an earlier run, with its
        // error hidden. The && chain stops at the first failing step, so bootstrap runs only after
        // the copy, chown and chmod succeed.
        val root = "launchctl bootout system/$label 2>/dev/null; cp '${plist.path}' '$daemonPlist' && " +
            "chown root:wheel '$daemonPlist' && chmod 644 '$daemonPlist' && launchctl bootstrap system '$daemonPlist'"

        // Double quotes would close the AppleScript string early, so they become single quotes.
        val prompt = str("hint_rights").replace("\"", "'")
        // Backslashes are escaped before quotes; in the other order the backslashes added for
        // quotes would be doubled again. For example, a"b becomes a\"b. Single quotes in root need
        // no escaping inside an AppleScript string.
        val apple = "do shell script \"${root.replace("\\", "\\\\").replace("\"", "\\\"")}\" " +
            "with administrator privileges with prompt \"$prompt\""
        // Merging stderr into stdout lets one read drain both, so the child cannot stall on a full
        // stderr pipe.
        val proc = ProcessBuilder("osascript", "-e", apple).redirectErrorStream(true).start()
        // Reading to end of stream before waitFor collects all output, including the text of a
        // cancelled prompt.
        val out = proc.inputStream.bufferedReader().readText().trim()
        val code = proc.waitFor()
        Log.i("osascript: код $code ${out.take(200)}")
        if (code != 0) {
            // Without root nothing was bootstrapped, and removing the flag leaves no trace of an
            // active tunnel.
            flag.delete()
            return@withContext false
        }

        // The loop polls 16 times at 500 ms, so the watchdog gets about 8 seconds to report.
        repeat(16) {
            if (running()) return@withContext true
            delay(500)
        }
        // "нет" means the script never wrote its marker; otherwise the text shows when it started
        // and as which uid.
        val stage = if (started.exists()) started.readText().trim() else "нет"
        // Only the first 300 characters of launchd's stderr capture go to the log.
        val err = File(dir, "run.err").takeIf { it.exists() }?.readText()?.take(300) ?: "нет"
        Log.i("сторож не отметился: отметка запуска=$stage, ошибки=$err")
        return@withContext false
    }

}
