package app.planb.vpn.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Windows: запуск core (core/xray.exe + core/wintun.dll) через скрипт run.ps1. */
object WinLauncher : BaseLauncher() {

    private val xray = File(dir, "core/xray.exe")
    private val wintun = File(dir, "core/wintun.dll")
    private val diag = File(dir, "run.diag")
    private val lockFile = File(dir, "run.lock")
    private val beatFile = File(dir, "beat.ps1")
    private val diagFile = File(dir, "diag.ps1")
    private val resurrectFile = File(dir, "run.resurrect")

    /** Фактическое состояние core, а не только флаг: сначала пульс,
     *  затем живой процесс по pid из lock-файла. */
    override fun running(): Boolean {
        // Without the flag the core is never reported running, whatever the pulse or lock file
        // say.
        if (!flag.exists()) return false
        if (pulseFresh()) return true
        // An unreadable lock file or a non-numeric pid yields null, so running() reports false
        // rather than throwing.
        val pid = runCatching { lockFile.readText().trim().toLong() }.getOrNull()
        // A pid that no longer maps to a live process counts as stopped, even with the flag
        // present.
        return pid != null && ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
    }

    private val script = File(dir, "run.ps1")

    // Файл-флаг желаемого kill-switch.
    private val ksFile = File(dir, "killswitch.flag")

    override fun setKillSwitch(on: Boolean) {
        // Write or delete failures are swallowed, so the flag may keep its old state.
        runCatching {
            // The directory is created first so the flag write cannot fail on a fresh install.
            if (on) { dir.mkdirs(); ksFile.writeText("1") }
            else ksFile.delete()
        }
    }

    // Строка в одинарных кавычках для PowerShell.
    private fun q(s: String) = "'" + s.replace("'", "''") + "'"

    /** Запуск core в IO-диспетчере. */
    override suspend fun start(configJson: String): Boolean = withContext(Dispatchers.IO) { startCore(configJson) }
}
