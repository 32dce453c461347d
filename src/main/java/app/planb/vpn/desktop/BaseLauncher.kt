package app.planb.vpn.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The file protocol shared by launchers. They speak through a few files in the data
 * directory: a flag, a pulse, a reload request, the engine's config and log.
 */
abstract class BaseLauncher : Launcher {
    protected val dir = Core.dataDir
    protected val flag = File(dir, "run.flag")
    protected val pulse = File(dir, "run.pulse")
    protected val conf = File(dir, "xray.json")
    protected val log = File(dir, "xray.log")
    protected val reloadFile = File(dir, "run.reload")
    protected val runLog = File(dir, "run.log")

    /** Copies a bundled binary out to disk, skipping the copy when it's already up to date. */
    protected fun extract(resource: String, target: File, executable: Boolean) {
        val bytes = javaClass.getResourceAsStream(resource)?.use { it.readBytes() }
            ?: error("нет ресурса $resource")
        // The size check comes first so a changed binary is caught without reading the old file.
        val current = target.exists() && target.length() == bytes.size.toLong() && target.readBytes().contentEquals(bytes)
        if (current) {
            // An up-to-date copy still gets its execute bit, in case it was lost.
            if (executable) target.setExecutable(true, false)
            return
        }
        target.parentFile.mkdirs()
        // Writing to a ".new" sibling and moving it over the target keeps a half-written binary
        // from ever sitting under the real name.
        val temp = File(target.parentFile, target.name + ".new")
        temp.writeBytes(bytes)
        if (executable) temp.setExecutable(true, false)
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun stop() {
        // Deleting the flag is the whole stop request; the engine side is expected to notice it
        // and exit.
        flag.delete()
    }

    override fun isAlive(): Boolean = flag.exists()

    override fun reload(configJson: String): Boolean {
        // Without a fresh pulse nobody would pick up the request, so nothing is written.
        if (!running()) return false
        conf.writeText(configJson)
        // The config is written before the request file, so a reload always reads the new config.
        reloadFile.writeText("1")
        return true
    }

    override fun restart(): Boolean {
        if (!running()) return false
        reloadFile.writeText("1")
        return true
    }

    /** Running only if both the flag and a fresh pulse are there. */
    override fun running(): Boolean = flag.exists() && pulseFresh()

    /**
     * A pulse under 4 s old counts as live; finished() waits for over 5 s, so from 4 to 5 s
     * neither holds.
     */
    protected fun pulseFresh(): Boolean = pulse.exists() && System.currentTimeMillis() - pulse.lastModified() < 4000

    /** True once the pulse is missing or stale. */
    fun finished(): Boolean = !pulse.exists() || System.currentTimeMillis() - pulse.lastModified() > 5000
}
