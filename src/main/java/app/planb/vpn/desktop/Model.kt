package app.planb.vpn.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything the interface needs, and everything the buttons do. The interface
 * holds nothing but what is on screen.
 */
class Model {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the watcher and the others; the
     * Main dispatcher lets them set the Compose state directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var disclosed by mutableStateOf(Store.disclosed)
    var hasCode by mutableStateOf(Store.code != null)
    var state by mutableStateOf(if (Core.launcher.running()) "on" else "off")
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    val method: String = "xhttp"
    var hasBackup by mutableStateOf(Store.xhttp != null || Store.vless != null)
    var appsOnly by mutableStateOf(Store.appsOnly)
    var killSwitch by mutableStateOf(Store.killSwitch)
    var apps by mutableStateOf(Store.apps)
    /** Set when a newer version is out. */
    var update by mutableStateOf<Update?>(null)
    /** While non-null, the update is being installed: its progress. */
    var updating by mutableStateOf<Float?>(null)
    var sending by mutableStateOf(false)
    /** Milliseconds to the server. */
    var ping by mutableStateOf<Int?>(null)
    /** Whether the window shows. */
    var shown by mutableStateOf(true)
    private var watcher: Job? = null

    /**
     * Marks the connect to come after a restart: the next start reads it,
     * connects again and deletes it.
     */
    internal val reconnectFlag = File(Core.dataDir, "reconnect.flag")

    /**
     * The settings generation the live tunnel was started with, one number in
     * a file.
     */
    private val schemaFile = File(Core.dataDir, "config.schema")

    /**
     * Written after every start or reload that took a config, so the file always names the
     * generation of the live tunnel; a failed write is ignored and only causes one extra push on
     * the next start.
     */
    private fun configSent() { runCatching { schemaFile.writeText("2") } }

    /** When we last asked for the settings. */
    private var settingsAsked = 0L

    init {
        Log.i("запуск 1.4.6: ${System.getProperty("os.name")} ${System.getProperty("os.arch")}, " +
            "согласие=$disclosed, код=${if (hasCode) "есть" else "нет"}, способ=$method, программы=${if (appsOnly) apps.joinToString() else "все"}")
        if (hasCode) {
            scope.launch {
                refresh()
                // A tunnel started with settings of an older generation gets
                // the new ones pushed
                val sent = runCatching { schemaFile.readText().trim() }.getOrNull()
                // Only "2" counts as current; a missing or unreadable schema file is treated as
                // generation 1 and triggers a push, provided there are stored settings to push.
                if (state == "on" && sent != "2" && (Store.xhttp != null || Store.vless != null)) {
                    Log.i("туннель поднят с настройками поколения ${sent ?: "1"} — передаю новые (2)")
                    reconfigure()
                }
            }
        }
        syncKillSwitch()
        // A running tunnel of ours
        if (state == "on") watch()
        // A flag younger than ten minutes means a restart after an update; an
        // older one is stale
        if (reconnectFlag.exists()) {
            // The flag is deleted whether fresh or stale, so it can trigger at most one reconnect;
            // a stale flag is simply dropped.
            val fresh = System.currentTimeMillis() - reconnectFlag.lastModified() < 10 * 60_000L
            reconnectFlag.delete()
            if (fresh && hasCode && disclosed && state == "off") {
                Log.i("после обновления — подключаюсь снова")
                // The short delay lets the first refresh and the interface start before the
                // connect sets busy and state.
                scope.launch { delay(1500); connect() }
            }
        }
        if (Updater.supported) scope.launch {
            // not immediately: first let the interface settle
            delay(3_000)
            while (true) {
                Updater.check()?.let {
                    if (update?.version != it.version) Log.i("вышла версия ${it.version}")
                    update = it
                }
                delay(6 * 60 * 60_000L)
            }
        }
    }

    /**
     * Asks the server for the settings again, at most once a minute, and
     * pushes them into a live tunnel when they changed.
     */
    fun refreshIfStale() {
        // The one-minute limit runs from settingsAsked, which refresh sets even when the request
        // fails.
        if (!hasCode || System.currentTimeMillis() - settingsAsked < 60_000L) return
        scope.launch {
            val before = Store.revision
            // The tunnel is left alone while busy, so this never races a connect or reconfigure in
            // progress.
            if (refresh() && Store.revision != before && state == "on" && !busy) {
                Log.i("настройки на сервере сменились — переподнимаю")
                reconfigure()
            }
        }
    }

    suspend fun refresh(): Boolean {
        val code = Store.code ?: return false
        settingsAsked = System.currentTimeMillis()
        return when (val answer = Api.fetch(code, Store.deviceId)) {
            is Answer.Ok -> {
                Log.i(
                    "настройки: xhttp=${answer.access.xhttp?.ports}, " +
                        "reality=${answer.access.vless != null}")
                save(answer.access)
                true
            }
            is Answer.Refused -> {
                Log.i("сервер отказал: ${answer.key}")
                message = str(answer.key)
                // Only a refusal marked gone wipes the code and stops the tunnel; other refusals
                // just show the message.
                if (answer.gone) { Core.launcher.stop(); Store.forget(); hasCode = false; state = "off" }
                false
            }
            // Keep whatever we have: offline must not lock people out
            is Answer.NoNetwork -> {
                Log.i("нет связи с сервером")
                // Offline counts as success only when stored settings exist to connect with.
                Store.xhttp != null || Store.vless != null
            }
        }
    }

    internal fun save(a: Access) {
        Store.revision = a.revision
        Store.vless = a.vless
        Store.xhttp = a.xhttp
        // hasBackup follows whatever the server sent, so an answer with neither transport clears
        // it.
        hasBackup = a.vless != null || a.xhttp != null
    }

    fun enter(raw: String) { busy = true; message = null; scope.launch { enterWork(raw) } }

    fun toggle() { if (state == "off") connect() else disconnect() }

    /**
     * Brings the tunnel up with the stored settings, fetching them first when
     * there are none.
     */
    private fun connect() {
        busy = true; message = null; state = "connecting"
        scope.launch {
            // Another VPN on the machine changes routes underneath us
            Core.otherVpn()?.let {
                Log.i("мешает другой VPN: $it")
                message = str("msg_other_vpn")
                state = "off"; busy = false
                return@launch
            }
            // Settings already stored means a code that worked before; only then is connectRevision
            // run once the tunnel is up.
            val hadStoredSettings = Store.xhttp != null || Store.vless != null
            if (!hadStoredSettings) refresh()
            // A null config has already set the message inside buildConfig, so here only state and
            // busy are reset.
            val cfg = buildConfig() ?: run { state = "off"; busy = false; return@launch }
            if (!Core.launcher.start(cfg)) {
                Log.i("ядро не запущено: права не даны или сторож не отозвался")
                message = str(if (Core.isWindows) "msg_no_rights_win" else "msg_no_rights")
                state = "off"; busy = false
                return@launch
            }
            configSent()
            Log.i("сторож запущен, жду связь")
            // Windows only: runs alongside the wait and is cancelled once it ends
            val slow = if (Core.isWindows) scope.launch { connectSlow() } else null
            var up = waitUpHere()
            // Other addresses are tried only while the watchdog still runs; a dead watchdog means
            // the failure is not about the address.
            if (!up && Core.launcher.running()) up = tryOtherAddresses()
            if (up) {
                // Cancelled on both branches so connectSlow never outlives the wait it accompanies.
                slow?.cancel()
                Log.i("связь есть — подключено (сервер ${Core.serverIp})")
                rememberAddress()
                state = "on"; message = null
                watch()
                if (hadStoredSettings) scope.launch { connectRevision() }
            } else {
                slow?.cancel()
                Log.i("связи нет, сторож жив=${Core.launcher.running()}")
                Core.launcher.stop()
                message = str("msg_no_way")
                state = "off"
            }
            busy = false
        }
    }

    /** The core config from the stored access, or null with the message set. */
    private suspend fun buildConfig(ip: String? = null): String? {
        val x = Store.xhttp; val vl = Store.vless
        // Not a single host of either transport: nothing to start with
        val host = (x?.host ?: vl?.host) ?: run {
            message = str("msg_no_backup")
            return null
        }
        // Resolve the host unless an address is given
        val server = ip ?: run {
            val dns = Core.resolve(host)
            // Kept so later hops still list the DNS address even after Core.serverIp moved to
            // another one.
            dnsIp = dns
            // The address that last really tunnelled wins, as long as the
            // host is still known by it
            val known = Store.goodAddress
            // The remembered address is used only if it is still among the DNS answer or the
            // stored xhttp addrs, so a server that moved is not dialled at its old address.
            if (known != null && addresses(dns).contains(known)) known else dns
        }
        Core.serverIp = server
        val uplink = withContext(Dispatchers.IO) { Core.uplink() }
        currentUp = uplink
        val config = Core.config(method, x, vl, server, uplink, if (Core.isWindows && appsOnly) apps else null)
        Log.i("подключение: способ=$method, сервер=${server}, сеть=${uplink?.name} (${uplink?.ip}), " +
            "программы=${(if (Core.isWindows && appsOnly) apps.joinToString() else "все")}, " +
            "конфиг=${if (config != null) "собран" else "нет"}")
        if (config == null) message = str("msg_no_backup")
        return config
    }

    /** Every address the host is known by, the DNS one first. */
    private fun addresses(dns: String): List<String> =
        (listOf(dns) + (Store.xhttp?.addrs ?: emptyList())).distinct()

    /** Remembers the address that is actually tunnelling. */
    private fun rememberAddress() {
        Store.goodAddress = Core.serverIp
        Store.flush()
    }

    /** The address the DNS last gave for the host. */
    private var dnsIp: String? = null

    /** Whether there is another address to hop to. */
    private val hasOtherAddresses: Boolean
        get() {
            // With the kill-switch on no other address is tried
            if (killSwitchOn) return false
            // Falls back to the current server address when no lookup has been made, for example
            // when buildConfig was given an address.
            val dns = dnsIp ?: Core.serverIp
            return addresses(dns).any { it != Core.serverIp }
        }

    /**
     * Waits for the tunnel to come up. With other addresses to try, a tunnel
     * that is up but carries nothing for [patience] seconds counts as failed.
     */
    private suspend fun waitUpHere(patience: Int = 30): Boolean {
        // With nothing else to hop to there is no point cutting the wait short on a silent tunnel,
        // so the full upTimeout is used.
        if (!hasOtherAddresses) return Core.waitUp(Core.upTimeout)
        val until = System.currentTimeMillis() + Core.upTimeout * 1000L
        var silentSince = 0L
        while (System.currentTimeMillis() < until) {
            // Each round waits up to 3 seconds, so the loop checks the watchdog and the silence
            // roughly every 3 seconds until upTimeout runs out.
            if (Core.waitUp(3)) return true
            if (!Core.launcher.running()) return false
            // Silence is only counted once the tunnel itself is up; time spent before that does
            // not use up the patience.
            if (Core.launcher.tunnelUp()) {
                // The tunnel is up but nothing passes yet: give it its patience
                if (silentSince == 0L) silentSince = System.currentTimeMillis()
                else if (System.currentTimeMillis() - silentSince > patience * 1000L) return false
            }
        }
        return false
    }

    /** Tries the other addresses of the host one by one. */
    private suspend fun tryOtherAddresses(): Boolean {
        if (Store.xhttp?.addrs.isNullOrEmpty()) return false
        if (killSwitchOn) {
            // With the kill-switch only the current address is used
            Log.i("адрес ${Core.serverIp} молчит; запасные с kill-switch не пробую")
            return false
        }
        val dns = dnsIp ?: Core.serverIp
        for (addr in addresses(dns).filter { it != Core.serverIp }) {
            Log.i("адрес ${Core.serverIp} молчит — пробую $addr")
            val cfg = buildConfig(addr) ?: return false
            // The reload drops the tunnel for a moment: failures meanwhile
            // do not count
            settle()
            // settlingUntil is cleared on every exit so a failed hop does not leave probes muted
            // for upTimeout seconds.
            if (!Core.launcher.reload(cfg)) { settlingUntil = 0; return false }
            configSent()
            // Gives the reloaded core time to drop the old tunnel before waiting, so the old one
            // is not mistaken for the new.
            delay(2000)
            val ok = waitUpHere()
            settlingUntil = 0L
            if (ok) {
                Log.i("связь есть через $addr")
                // Tried first next time
                rememberAddress()
                return true
            }
        }
        return false
    }

    /**
     * Pushes fresh settings into the live tunnel; when the watchdog does not
     * take them, stops and connects anew.
     */
    internal fun reconfigure(ip: String? = null) {
        scope.launch {
            busy = true; message = null
            val cfg = buildConfig(ip)
            // The push is a reload too: failures meanwhile do not count
            settle()
            // A null config also goes down this path, so connect reports the missing settings
            // itself.
            if (cfg == null || !Core.launcher.reload(cfg)) {
                // No push: stop and connect on the fresh settings
                Core.launcher.stop()
                // Waits for the stopped core to go before connect starts a new one.
                delay(2000)
                state = "off"; busy = false
                connect()
                return@launch
            }
            configSent()
            Log.i("настройки сменены на ходу")
            delay(2000)
            val ok = Core.waitUp(Core.upTimeout)
            if (!ok) {
                Log.i("после смены настроек связи нет")
                message = str("msg_no_way")
            }
            settlingUntil = 0L
            busy = false
        }
    }

    private fun disconnect() {
        // The watcher is cancelled first so it does not read the stop as a lost tunnel and
        // reconnect.
        busy = true; watcher?.cancel()
        Core.launcher.stop()
        scope.launch {
            // Give the core up to five seconds to stop
            for (i in 0..9) { if (Core.launcher.running()) delay(500) }
            state = "off"; busy = false
        }
    }

    /** The tunnel died with a live watchdog: stop it and connect afresh. */
    private fun reconnectAfterLoss() {
        scope.launch {
            Core.launcher.stop()
            delay(1500)
            state = "off"; busy = false
            connect()
        }
    }

    private fun settle() {
        settlingUntil = System.currentTimeMillis() + Core.upTimeout * 1000L
    }

    /** Until then, failed probes are expected and do not count. */
    @Volatile private var settlingUntil = 0L

    /** The network the tunnel last worked over. */
    private var currentUp: Core.Uplink? = null

    /**
     * Watches the live tunnel every 3 seconds: the watchdog going silent,
     * the network changing, a wake from sleep, and probes that fail; it
     * restarts, reconfigures or moves to another address as needed.
     */
    private fun watch() {
        watcher?.cancel()
        watcher = scope.launch {
            var i = 0; var downs = 0; var fails = 0
            var firstFail = 0L
            var net: String? = withContext(Dispatchers.IO) { Core.netSignature() }
            while (true) {
                val before = System.currentTimeMillis()
                delay(3_000)
                // A jump in the 3-second interval means the computer was asleep
                val asleep = System.currentTimeMillis() - before > 15_000
                if (!Core.launcher.running()) {
                    // Down 3 times in a row is a fact, not one miss
                    if (++downs >= 3) {
                        // The tunnel may still work without the watchdog
                        if (Core.probe()) {
                            // Logged only on the third miss, not on every round after it.
                            if (downs == 3) Log.i("сторож не отмечается, но тоннель работает — жду, пока он поднимется")
                            // Not forever: eventually we connect anew
                            if (downs > 40) {
                                Log.i("сторож так и не поднялся — переподключаюсь")
                                downs = 0
                                reconnectAfterLoss()
                                return@launch
                            }
                        } else {
                            Log.i("сторож перестал отмечаться и связи нет — туннель лёг")
                            state = "off"
                            // Keep checking while nothing else took over
                            while (state == "off" && !busy && Core.launcher.isAlive()) {
                                delay(5_000)
                                if (Core.launcher.running() && Core.probe()) {
                                    Log.i("сторож и туннель живы — снова «Подключено»")
                                    state = "on"; downs = 0
                                }
                            }
                            if (state != "on") return@launch
                        }
                        continue
                    }
                    continue
                }
                if (downs >= 3) Log.i("сторож снова на связи")
                // Any round with a running watchdog resets the miss count, so only consecutive
                // misses add up.
                downs = 0
                i++
                val sig = withContext(Dispatchers.IO) { Core.netSignature() }
                // After sleep the signature is expected to differ, so the sleep branch below
                // handles it instead of this one.
                if (sig != net && !asleep) {
                    // The network changed: let it settle, then follow it
                    delay(3_000)
                    net = withContext(Dispatchers.IO) { Core.netSignature() }
                    if (followNetwork()) {
                        // The round counter and failures restart only when the tunnel really
                        // moved; otherwise the old counts stand.
                        i = 0; fails = 0
                    }
                    continue
                }
                net = sig
                if (asleep) {
                    Log.i("компьютер проснулся — проверю связь")
                    delay(6_000)
                    i = 0
                    net = withContext(Dispatchers.IO) { Core.netSignature() }
                    if (followNetwork()) { fails = 0; continue }
                }
                // While all is well, probe only every 7th round
                else if (i % 7 != 0 && state == "on" && fails == 0) continue
                // No probe while settling
                if (System.currentTimeMillis() < settlingUntil) continue
                // The start of the silence if the probe fails
                val started = System.currentTimeMillis()
                if (Core.probe(connectMs = 5_000)) {
                    if (state != "on") {
                        Log.i("связь восстановилась")
                        state = "on"; message = null
                    } else if (fails > 0) {
                        Log.i("связь вернулась сама через ${(System.currentTimeMillis() - firstFail) / 1000} с — без перезапуска")
                    }
                    fails = 0
                    continue
                }
                // firstFail is set on the first failure of a run and kept until a probe succeeds,
                // so silence is measured from the start of the run.
                if (fails++ == 0) firstFail = started
                val silent = System.currentTimeMillis() - firstFail
                Log.i("проверка связи не прошла ($fails, тишина ${silent / 1000} с)")
                // Act only after 3 failures and 30 seconds of silence
                if (fails < 3 || silent < 30_000) continue
                state = "reconnecting"
                // Resolve the host again, past the tunnel: the server may
                // have moved to another address
                val moved = (Store.xhttp?.host ?: Store.vless?.host)
                    ?.let { Core.resolveDirect(it, currentUp?.ip) }
                // Only a different address causes a reconfigure; an unchanged or unresolvable host
                // falls through to a restart.
                if (moved != null && moved != Core.serverIp) {
                    Log.i("адрес сервера сменился: ${Core.serverIp} → $moved — пересобираю настройки")
                    settle()
                    fails = 0
                    reconfigure(moved)
                    continue
                }
                Log.i("прошу сторожа перезапустить Xray")
                // The restart drops the tunnel: failures meanwhile do not count
                settle()
                Core.launcher.restart()
                delay(2_000)
                val back = waitUpHere()
                settlingUntil = 0L
                if (!back) {
                    // Still nothing: try the other addresses of the host
                    if (tryOtherAddresses()) {
                        Log.i("связь восстановилась (сервер ${Core.serverIp})")
                        state = "on"; message = null; fails = 0
                        continue
                    }
                    // The watcher keeps running with state "reconnecting", so later probes can
                    // still bring it back to "on".
                    message = str("msg_lost")
                    continue
                }
                Log.i("связь восстановилась (сервер ${Core.serverIp})")
                rememberAddress()
                state = "on"; message = null; fails = 0
            }
        }
    }

    /**
     * The network changed under a working tunnel: move it over to the new one.
     * Reports true when it did, so the caller starts counting failures fresh.
     */
    private suspend fun followNetwork(): Boolean {
        val up = withContext(Dispatchers.IO) { Core.uplink() } ?: return false
        // Uplink equality decides; the same network under a new signature is left alone and the
        // caller keeps its counts.
        if (up == currentUp) return false
        Log.i("сменилась сеть: ${currentUp?.name} (${currentUp?.ip}) → ${up.name} (${up.ip})")
        currentUp = up
        state = "reconnecting"
        settle()
        // A launcher that follows the network itself needs no new config
        if (!Core.launcher.followsNetwork) {
            val cfg = Core.config(method, Store.xhttp, Store.vless, Core.serverIp, up, if (Core.isWindows && appsOnly) apps else null)
            // On a failed build or reload the old config stays live, so state goes back to "on"
            // and false is returned.
            if (cfg == null || !Core.launcher.reload(cfg)) {
            // The tunnel stays on as it was
            settlingUntil = 0L
            state = "on"
            return false
            }
            configSent()
        }
        if (Core.waitUp(Core.upTimeout)) {
            Log.i("связь в новой сети есть")
            state = "on"; message = null
        } else {
            Log.i("в новой сети связи пока нет")
            message = str("msg_lost")
        }
        settlingUntil = 0L
        return true
    }

    fun setApps(only: Boolean, list: List<String>) {
        // Choosing programs with an empty list means all programs, stored as appsOnly false.
        val nowOnly = only && list.isNotEmpty()
        // Nothing is stored or reloaded when neither the mode nor the list changed.
        if (nowOnly == appsOnly && list == apps) return
        appsOnly = nowOnly; apps = list
        Store.appsOnly = appsOnly; Store.apps = apps; Store.flush()
        syncKillSwitch()
        Log.i("программы через VPN: ${if (appsOnly) apps.joinToString() else "все"}")
        // The program list is part of the config on Windows, so a live tunnel needs it pushed.
        if (state == "on") reconfigure()
    }

    fun toggleKillSwitch(on: Boolean) {
        killSwitch = on; Store.killSwitch = on; Store.flush()
        syncKillSwitch()
        Log.i("kill-switch: ${if (on) "включён" else "выключен"}")
    }

    /**
     * The kill-switch does not go together with the choice of programs; where
     * both are set, the choice of programs wins and the switch stays off.
     */
    private val killSwitchOn: Boolean get() = killSwitch && !appsOnly

    /** To the watchdog: whether the kill-switch is in force. */
    private fun syncKillSwitch() {
        // Recomputed after every change of either setting, since each one alone does not decide
        // it.
        Core.launcher.setKillSwitch(killSwitchOn)
    }


    fun installUpdate() {
        val u = update ?: return
        updating = 0f; message = null
        scope.launch { installUpdate(u) }
    }

    fun sendDiag() {
        sending = true; message = str("diag_sending")
        scope.launch {
            Log.i("отправляю журнал")
            val id = Diag.send()
            // The shown id is the part after the last underscore with ".txt" removed; a null id
            // means the send failed.
            message = if (id != null) str("diag_sent", id.substringAfterLast('_').removeSuffix(".txt")) else str("diag_failed")
            sending = false
        }
    }
    suspend fun measurePing(): Int? = withContext(Dispatchers.IO) { app.planb.vpn.desktop.measurePing().takeIf { it >= 0 } }

    fun agree() { Store.disclosed = true; Store.flush(); disclosed = true; Log.i("согласие получено") }
    /** Stops just the core. */
    fun quit() { Core.launcher.stop() }
}
