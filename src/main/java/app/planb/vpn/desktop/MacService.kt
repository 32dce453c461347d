package app.planb.vpn.desktop

import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * macOS backend: one-time installation of the root helper service, after which the tunnel
 * is controlled through file IPC via shared folders.
 *
 * Protocol (IPC folder):
 *   request.json  — { "action":"start|stop", "runId":"uuid", "ts":... }  // atomic write
 *   config.json   — start runs written with mode 0600 (contain keys)
 *   reload — one-time trigger; killswitch.flag — present while the kill switch is on
 * State written by the agent (state-dir, readable):
 *   state.json   — { "state":"starting|up|down|error", "runId":"uuid", "agent":N, "note":"" }
 *   heartbeat    — file whose mtime the agent keeps updating
 *
 * start command: FIRST state.json with the received runId reports starting/up/error
 * (not down from the previous session — hence the freshness check via runId).
 */
internal object MacService : Launcher {

    private val base = File("/Library/Application Support/Plan B VPN")
    private val ipc = File(base, "ipc")
    val stateDir = File(base, "state")
    private val svcDir = File("/Library/Application Support/Plan B VPN Service")

    private val reqFile = File(ipc, "request.json")
    internal val cfgFile = File(ipc, "config.json")
    private val reloadFile = File(ipc, "reload")
    private val ksFile = File(ipc, "killswitch.flag")
    private val heartbeat = File(stateDir, "heartbeat")
    private val stateFile = File(stateDir, "state.json")

    private val gson = Gson()

    enum class Ensure { OK, CANCELED, FAILED }

    /** Current agent version; mismatch → reinstall. */
    const val AGENT_VERSION = 1

    @Volatile
    private var legacy = false

    @Volatile
    internal var ksWanted = false

    private data class St(
        val state: String? = null, val runId: String? = null,
        val agent: Int = 0, val note: String? = null
    )

    private data class Req(val action: String? = null, val runId: String? = null, val ts: Long = 0)

    private fun st(): St? =
        runCatching { gson.fromJson(stateFile.readText(), St::class.java) }.getOrNull()

    private fun req(): Req? =
        runCatching { gson.fromJson(reqFile.readText(), Req::class.java) }.getOrNull()

    fun installedVersion(): Int =
        runCatching { File(svcDir, "agent.version").readText().trim().toInt() }.getOrDefault(0)

    /**
     * A heartbeat older than 5 s, or missing, counts as a dead agent.
     */
    fun agentAlive(): Boolean =
        heartbeat.exists() && System.currentTimeMillis() - heartbeat.lastModified() < 5000

    /** State summary for UI/logs: installed version vs required + knowledge of the current agent. */
    fun describe(): String {
        val v = installedVersion()
        val hb = if (heartbeat.exists())
            "${(System.currentTimeMillis() - heartbeat.lastModified()) / 1000} с назад" else "нет"
        val st = st()?.let { "${it.state} ${it.note ?: ""}".trim() } ?: "нет"
        val rq = req()?.action ?: "нет"
        return "версия $v (нужна $AGENT_VERSION), пульс $hb, состояние $st, запрос $rq" +
                if (legacy) ", работает прежний способ" else ""
    }

    // ─── IPC helpers (atomic writes: tmp + move) ────────────────────────────

    internal fun writeAtomic(f: File, text: String, secret: Boolean = false) {
        // The tmp file sits in the same folder as the target so the ATOMIC_MOVE stays on one
        // filesystem; readers see either the old or the whole new file, never a partial write.
        val tmp = File(f.parentFile, f.name + ".tmp")
        // A leftover tmp from an interrupted write is removed first; Files.createFile would
        // otherwise fail on it.
        tmp.delete()
        // With secret, the file is created 0600 before any bytes are written, so keys are never
        // readable under the default umask.
        if (secret) {
            Files.createFile(tmp.toPath(),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }
        tmp.writeText(text)
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE)
    }

    internal fun request(action: String): String {
        val runId = UUID.randomUUID().toString()
        writeAtomic(reqFile, gson.toJson(mapOf("action" to action, "runId" to runId,
            "ts" to System.currentTimeMillis())))
        return runId
    }

    internal suspend fun waitAlive(seconds: Int): Boolean {
        // seconds * 5 polls of 200 ms, e.g. waitAlive(8) checks 40 times over about 8 s.
        repeat(seconds * 5) {
            if (agentAlive()) return true
            delay(200)
        }
        return false
    }

    // ─── Installation (one GUI request via osascript with administrator privileges) ────────────────

    private suspend fun ensureAgent(): Ensure = withContext(Dispatchers.IO) {
        val inst = installedVersion()
        if (inst == AGENT_VERSION && agentAlive()) return@withContext Ensure.OK

        // The current agent is installed but silent — give launchd time to bring it up
        // before concluding that a reinstall is needed.
        if (inst == AGENT_VERSION) {
            Log.i("служба молчит — жду, пока launchd поднимет её")
            if (waitAlive(8)) return@withContext Ensure.OK
        }

        // Not installed or the service is silent/outdated → single (re)installation.
        Log.i(if (inst == 0) "службы нет — ставлю (один раз, пароль администратора)"
            else "служба версии $inst — обновляю до $AGENT_VERSION")
        val r = install()
        if (r != Ensure.OK) return@withContext r
        // Even after a reported OK install, the agent must show a heartbeat within 10 s, or the
        // start falls back to the old way.
        if (waitAlive(10)) r else Ensure.FAILED
    }

    /** Copies a resource from the jar/distribution to a temporary folder for installation. */
    private fun resource(name: String, target: File) {
        val src = javaClass.getResourceAsStream(name)
            ?: error("нет ресурса $name")
        src.use { i -> target.writeBytes(i.readBytes()) }
    }

    /** Ensure.OK only if the service was installed (script result starts with OK). */
    internal fun install(): Ensure {
        val work = Files.createTempDirectory("planb-service").toFile()
        try {
            // Any os.arch other than aarch64 selects the x64 binary.
            val arch = if (System.getProperty("os.arch").contains("aarch64")) "arm64" else "x64"
            for (f in listOf("agent.sh", "prepare.js", "install-service.sh", "uninstall-service.sh"))
                resource("/macos/$f", File(work, f))
            resource("/core/macos-$arch/xray", File(work, "xray"))
            File(work, "agent.version").writeText("$AGENT_VERSION")

            // Paths are wrapped in single quotes for the shell; a temp path containing a single
            // quote would break this command.
            val cmd = "/bin/bash '${File(work, "install-service.sh").path}' '${work.path}'"
            // AppleScript string: escape backslashes and quotes of the shell command.
            // The prompt goes inside AppleScript, so double quotes in it are replaced with apostrophes.
            val prompt = str("rights_prompt_mac").replace("\"", "'")
            // Backslashes are doubled before quotes are escaped; the reverse order would double
            // the backslashes added for the quotes.
            val script = "do shell script \"${cmd.replace("\\", "\\\\").replace("\"", "\\\"")}\" " +
                "with administrator privileges with prompt \"$prompt\""
            val proc = ProcessBuilder("osascript", "-e", script).redirectErrorStream(true).start()
            val out = proc.inputStream.bufferedReader().readText().trim()
            val code = proc.waitFor()
            val result = File(work, "result.txt")
            val verdict = if (result.exists()) result.readText().trim() else "итога нет"
            Log.i("установка службы: код $code, $verdict ${out.take(200)}")
            // The verdict comes from result.txt written by the install script, not from the
            // osascript exit code; -128 in the output marks the user dismissing the password
            // prompt.
            return if (verdict.startsWith("OK")) Ensure.OK
            else if (code != 0 && out.contains("-128")) Ensure.CANCELED // user cancelled
            else Ensure.FAILED
        } catch (e: Exception) {
            Log.i("установка службы не удалась: ${e.message}")
            return Ensure.FAILED
        } finally {
            // The temp folder holds the xray binary and scripts; it is removed on every path,
            // including failure.
            work.deleteRecursively()
        }
    }

    // ─── Migration from the previous supervisor ────────────

    /** Stop the old tunnel before activating the service (one tunnel at a time). */
    private suspend fun stopLegacySupervisor() {
        if (!MacLauncher.running()) return
        Log.i("гашу туннель прежнего способа")
        MacLauncher.stop()
        // 50 polls of 200 ms, about 10 s; after that the service start proceeds anyway.
        repeat(50) {
            if (MacLauncher.finished()) return
            delay(200)
        }
        Log.i("прежний сторож не доубрал за 10 с")
    }

    private suspend fun legacyStart(configJson: String): Boolean {
        Log.i("подключаюсь прежним способом (пароль при каждом подключении)")
        legacy = true
        return MacLauncher.start(configJson)
    }

    // ─── Engine interface (service-IPC + legacy backward compatibility) ──────

    override suspend fun start(configJson: String): Boolean {
        when (ensureAgent()) {
            // The old supervisor is stopped only after the service is confirmed alive, so a failed
            // install never leaves the user without a tunnel.
            Ensure.OK -> { legacy = false; stopLegacySupervisor() }
            Ensure.CANCELED -> return false
            // The service could not be brought up — start the tunnel the old way.
            Ensure.FAILED -> {
                Log.i("служба не встала: ${describe()}")
                return legacyStart(configJson)
            }
        }

        val runId = withContext(Dispatchers.IO) {
            // The kill switch flag is written before the config and start request so the agent
            // sees it when it brings the tunnel up.
            setKillSwitch(ksWanted)
            writeAtomic(cfgFile, configJson, secret = true)
            request("start")
        }
        // Wait for the FRESH state for this runId (freshness by runId).
        repeat(25) {
            val st = st()
            // Only a state carrying this call's runId counts; a state.json left by an earlier
            // session (often "down") has a different runId and is ignored until the agent answers
            // this request.
            if (st != null && st.runId == runId && (st.state == "starting" || st.state == "up")) return true
            if (st != null && st.runId == runId && st.state == "error") {
                // Startup failed inside the service itself — fall back to the old way in this same click.
                Log.i("служба: ${st.note}")
                // The stop request supersedes the failed start so the agent does not retry while
                // the old-way tunnel runs; a write failure is ignored because the fallback matters
                // more.
                withContext(Dispatchers.IO) { runCatching { request("stop") } }
                return legacyStart(configJson)
            }
            delay(200)
        }
        // No state within 5 s — log the reason and report failure.
        Log.i("служба не ответила на запрос: ${describe()}")
        return false
    }

    override fun stop() {
        if (legacy) { MacLauncher.stop(); legacy = false; return }
        runCatching { request("stop") }
    }

    override fun running(): Boolean {
        // Recomputes legacy from the live old-way process, so a legacy tunnel that exited flips
        // the object back to service mode before the IPC checks below.
        if (legacy || MacLauncher.running()) { legacy = MacLauncher.running(); if (legacy) return true }
        if (!agentAlive()) return false
        val r = req() ?: return false
        if (r.action != "start") return false
        val st = st() ?: return false
        // Running means the agent is alive, the last request is start, and its state answers that
        // same runId with starting or up.
        return st.runId == r.runId && (st.state == "starting" || st.state == "up")
    }

    override fun isAlive(): Boolean = if (legacy) MacLauncher.isAlive() else req()?.action == "start"

    override fun reload(configJson: String): Boolean {
        if (legacy) return MacLauncher.reload(configJson)
        if (!running()) return false
        writeAtomic(cfgFile, configJson, secret = true)
        // The reload trigger is written after the new config has been moved into place, so the
        // agent never reloads a stale config.
        reloadFile.writeText("1")
        return true
    }

    override fun restart(): Boolean {
        if (legacy) return MacLauncher.restart()
        if (!running()) return false
        reloadFile.writeText("1")
        return true
    }

    override fun setKillSwitch(on: Boolean) {
        ksWanted = on
        // When ipc is absent (service not installed) only the wanted value is kept; start applies
        // it later via ksWanted.
        if (!legacy && ipc.exists()) {
            runCatching { if (on) ksFile.writeText("1") else ksFile.delete() }
        }
    }

    override val followsNetwork: Boolean
        get() = !legacy

    /**
     * Legacy mode asks for the password on every connection, so rights are always needed there.
     */
    override fun needsRights(): Boolean = legacy || installedVersion() != AGENT_VERSION
}
