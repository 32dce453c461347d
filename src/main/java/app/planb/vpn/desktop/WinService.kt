package app.planb.vpn.desktop

import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Windows backend that drives the Plan B VPN service over file IPC
 * (config + request in, state + heartbeat out). If the service cannot be
 * installed or brought up, it falls back to [WinLauncher].
 */
object WinService : Launcher {
    const val AGENT_VERSION = 1

    private const val TASK = "Plan B VPN Service"

    private val base = File(System.getenv("ProgramData") ?: "C:\\ProgramData", "Plan B VPN")
    private val ipc = File(base, "ipc")
    val stateDir = File(base, "state")

    val svcDir = File(System.getenv("ProgramFiles") ?: "C:\\Program Files", "Plan B VPN Service")

    private val reqFile = File(ipc, "request.json")
    private val cfgFile = File(ipc, "config.json")
    private val reloadFile = File(ipc, "reload")
    private val ksFile = File(ipc, "killswitch.flag")
    private val heartbeat = File(stateDir, "heartbeat")
    private val stateFile = File(stateDir, "state.json")

    private val gson = Gson()

    private data class St(
        val state: String? = null,
        val runId: String? = null,
        val agent: Int = 0,
        val note: String? = null
    )

    private data class Req(
        val action: String? = null,
        val runId: String? = null,
        val ts: Long = 0
    )

    private fun st(): St? = runCatching {
        gson.fromJson(stateFile.readText(), St::class.java)
    }.getOrNull()

    private fun req(): Req? = runCatching {
        gson.fromJson(reqFile.readText(), Req::class.java)
    }.getOrNull()

    /** Installed service version (agent.version), 0 if unreadable. */
    fun installedVersion(): Int = runCatching {
        // The version file may start with a UTF-8 BOM; it is stripped so toInt does not fail. Any
        // read or parse failure yields 0, which never equals AGENT_VERSION.
        File(svcDir, "agent.version").readText().trim().removePrefix("\uFEFF").toInt()
    }.getOrDefault(0)

    fun agentAlive(): Boolean =
        heartbeat.exists() && System.currentTimeMillis() - heartbeat.lastModified() < 5_000

    /** One-line status of the service. */
    fun describe(): String {
        val sv = installedVersion()
        val age = if (heartbeat.exists())
            "${(System.currentTimeMillis() - heartbeat.lastModified()) / 1000} с назад"
        else "нет"
        val status = st()?.let { "${it.state} ${it.note ?: ""}".trim() } ?: "нет"
        val rq = req()?.action ?: "нет"
        return "версия $sv (нужна $AGENT_VERSION), пульс $age, состояние $status, запрос $rq" +
            (if (legacy) ", работает прежний способ" else "")
    }

    private fun writeAtomic(f: File, text: String) {
        // The text goes to a sibling .tmp file first and is moved over the target with
        // ATOMIC_MOVE, so the service never reads a half-written request or config.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        Files.move(
            tmp.toPath(), f.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
        )
    }

    private fun request(action: String): String {
        val runId = UUID.randomUUID().toString()
        val json = gson.toJson(
            mapOf("action" to action, "runId" to runId, "ts" to System.currentTimeMillis())
        )
        writeAtomic(reqFile, json)
        return runId
    }

    private suspend fun waitAlive(seconds: Int): Boolean {
        // Polls every 200 ms, five polls per second, so waitAlive(10) waits about 10 s.
        repeat(seconds * 5) { if (agentAlive()) return true; delay(200) }
        return false
    }

    /**
     * Make sure the service is installed, of the right version and alive.
     * Returns true if the app can drive it right now:
     *  - service present but silent → run its `Plan B VPN Service` task;
     *  - missing, wrong version or still silent → install it elevated and
     *    wait for its heartbeat.
     */
    private suspend fun ensureAgent(): Boolean = withContext(Dispatchers.IO) {
        val v = installedVersion()
        if (v == AGENT_VERSION && agentAlive()) return@withContext true

        if (v == AGENT_VERSION) {
            // Right version but its heartbeat is stale: kick its task.
            Log.i("служба молчит — запускаю её задание")
            runCatching {
                ProcessBuilder("schtasks", "/run", "/tn", TASK)
                    .redirectErrorStream(true).start().waitFor(10, TimeUnit.SECONDS)
            }
            if (waitAlive(10)) return@withContext true
        }

        Log.i(
            if (v == 0) "службы нет — ставлю (один раз, права администратора)"
            else "служба версии $v — обновляю до $AGENT_VERSION"
        )
        if (!install()) return@withContext false
        waitAlive(15)
    }

    /** Stage agent files + xray/wintun from the jar and run install-service.ps1 elevated (one UAC). */
    private fun install(): Boolean {
        val stage = Files.createTempDirectory("planb-service").toFile()
        return try {
            fun res(name: String, target: File, withBom: Boolean = false) {
                val bytes = javaClass.getResourceAsStream(name)?.use { it.readBytes() }
                    ?: error("нет ресурса $name")
                // The PowerShell scripts are written with a UTF-8 BOM so that Windows PowerShell
                // reads their non-ASCII text as UTF-8.
                val out = if (withBom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + bytes else bytes
                target.writeBytes(out)
            }
            res("/windows/agent.ps1", File(stage, "agent.ps1"), true)
            res("/windows/install-service.ps1", File(stage, "install-service.ps1"), true)
            res("/windows/uninstall-service.ps1", File(stage, "uninstall-service.ps1"), true)
            res("/core/windows-x64/xray.exe", File(stage, "xray.exe"))
            res("/core/windows-x64/wintun.dll", File(stage, "wintun.dll"))
            File(stage, "agent.version").writeText("$AGENT_VERSION")

            val inst = File(stage, "install-service.ps1").path
            // Single quotes are doubled to escape them inside a PowerShell single-quoted literal,
            // so paths containing quotes stay one argument.
            fun q(s: String) = "'" + s.replace("'", "''") + "'"
            val elevate =
                "Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList " +
                "('-NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File \"' + ${q(inst)} + '\" \"' + " +
                "${q(stage.path)} + '\"')"
            val p = ProcessBuilder(
                "powershell", "-NoProfile", "-EncodedCommand", Core.encode("\$ProgressPreference = 'SilentlyContinue'; $elevate")
            ).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            val code = p.waitFor()
            val result = File(stage, "result.txt")
            // Success is judged only by result.txt starting with "OK". The exit code of the outer
            // process is just logged, since declined elevation leaves no result file.
            val status = if (result.exists()) result.readText().trim().removePrefix("\uFEFF")
            else "итога нет (права не даны?)"
            Log.i("установка службы: код $code, $status ${out.take(200)}")
            status.startsWith("OK")
        } catch (e: Exception) {
            Log.i("установка службы не удалась: ${e.message}")
            false
        } finally {
            // The staging directory is removed on every path, including failure.
            stage.deleteRecursively()
        }
    }

    /**
     * A running legacy tunnel is stopped before the service brings its own
     * tunnel up; waits up to 10 s for it to go down.
     */
    private suspend fun stopLegacySupervisor() {
        if (!WinLauncher.running()) return
        Log.i("гашу туннель прежнего способа")
        WinLauncher.stop()
        // Waits up to 40 × 250 ms = 10 s and then continues even if the legacy tunnel still
        // reports running.
        repeat(40) { if (!WinLauncher.running()) return; delay(250) }
    }

    override suspend fun start(configJson: String): Boolean {
        if (!ensureAgent()) {
            Log.i("служба не встала — подключаюсь прежним способом")
            legacy = true
            // The kill-switch wish is kept in ksWanted, so it is re-applied on whichever backend
            // ends up in use.
            WinLauncher.setKillSwitch(ksWanted)
            return WinLauncher.start(configJson)
        }
        legacy = false
        stopLegacySupervisor()
        withContext(Dispatchers.IO) {
            // The kill switch and config are written before the start request, so the agent finds
            // both when it acts on "start".
            setKillSwitch(ksWanted)
            writeAtomic(cfgFile, configJson)
        }
        val runId = withContext(Dispatchers.IO) { request("start") }
        // Wait for the agent's (runId-matched) acknowledgement-or-error.
        repeat(25) {
            val s = st()
            // Only a state carrying the runId of this request counts; a state left over from an
            // earlier run is ignored, so a stale "up" cannot be taken as success. Polls 25 times
            // 200 ms, about 5 s.
            if (s?.runId == runId && (s.state == "starting" || s.state == "up")) return true
            if (s?.runId == runId && s.state == "error") {
                Log.i("служба: ${s.note}"); return false
            }
            delay(200)
        }
        Log.i("служба не ответила на запрос: ${describe()}")
        return false
    }

    override fun stop() {
        if (legacy) {
            WinLauncher.stop(); legacy = false; return
        }
        // Failure to write the stop request is swallowed; stop never throws.
        runCatching { request("stop") }
    }

    /**
     * True when the agent is up and reports the currently-requested run as
     * "up" / "starting"; a run still "starting" counts for up to a minute
     * even without a heartbeat.
     */
    override fun running(): Boolean {
        if (legacy || WinLauncher.running()) {
            // Re-reads the legacy state each call, so legacy clears once that tunnel is gone and
            // the service path is checked again.
            legacy = WinLauncher.running()
            if (legacy) return true
        }
        val r = req()
        val s = st()
        val mine = r?.action == "start" && s != null && s.runId == r.runId &&
            (s.state == "starting" || s.state == "up")
        if (!agentAlive()) {
            // A run still "starting" with no heartbeat is trusted for 60 s after state.json last
            // changed, so a slow tunnel start is not reported as dead.
            if (mine && s?.state == "starting" &&
                System.currentTimeMillis() - stateFile.lastModified() < 60_000) return true
            // Wake a silent agent; only acts while a start is requested.
            wake()
            return false
        }
        // agent heartbeat alive: only our live run counts; anything else is dead
        return mine
    }

    @Volatile private var wokeAt = 0L

    /** Runs the `Plan B VPN Service` task while a start is requested,
     * at most once per 20 s. */
    private fun wake() {
        // Waking is skipped unless the installed version matches, the last request is "start", and
        // 20 s have passed since the last attempt.
        if (installedVersion() != AGENT_VERSION) return
        val r = req() ?: return
        if (r.action != "start") return
        val now = System.currentTimeMillis()
        if (now - wokeAt < 20_000) return
        wokeAt = now
        Log.i("служба молчит — бужу её задание")
        runCatching {
            ProcessBuilder("schtasks", "/run", "/tn", TASK)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }
    }

    override fun isAlive(): Boolean =
        if (legacy) WinLauncher.isAlive() else (req()?.action == "start")

    override fun reload(configJson: String): Boolean {
        if (legacy) return WinLauncher.reload(configJson)
        if (!running()) return false
        writeAtomic(cfgFile, configJson)
        // The reload flag is written after the new config, so the agent reloads from the complete
        // file.
        reloadFile.writeText("1")
        return true
    }

    override fun restart(): Boolean {
        if (legacy) return WinLauncher.restart()
        if (!running()) return false
        reloadFile.writeText("1")
        return true
    }

    override fun tunnelUp(): Boolean {
        if (legacy) return false
        val r = req()
        val s = st()
        return r?.action == "start" && s != null && s.runId == r.runId && s.state == "up"
    }

    /**
     * Rights are needed while on the legacy path or whenever the service is missing or of another
     * version.
     */
    override fun needsRights(): Boolean = legacy || installedVersion() != AGENT_VERSION

    @Volatile private var ksWanted = false

    override fun setKillSwitch(on: Boolean) {
        ksWanted = on
        if (legacy) return WinLauncher.setKillSwitch(on)
        // Without the ipc directory the flag is not written; ksWanted still holds the wish for
        // start().
        if (!ipc.exists()) return
        runCatching { if (on) ksFile.writeText("1") else ksFile.delete() }
    }

    @Volatile private var legacy = false
}
