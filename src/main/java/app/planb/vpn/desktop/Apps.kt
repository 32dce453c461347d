package app.planb.vpn.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

object Apps {
    /** Well-known Windows apps, offered even when they are not running. */
    val common = listOf(
        "Telegram.exe",
        "Discord.exe",
        "WhatsApp.exe",
        "chrome.exe",
        "msedge.exe",
        "firefox.exe",
    )

    /** Our own processes, kept out of the list. */
    private val own = setOf(
        "javaw.exe", "java.exe", "xray.exe", "plan b vpn.exe",
        "powershell.exe", "conhost.exe",
    )

    /** Display name: the exe name without its extension. */
    fun label(exe: String): String = exe.substringBeforeLast('.')

    /** Apps running right now, excluding those started from the Windows directory and our own. */
    fun running(): List<String> {
        // Falls back to C:\Windows when SystemRoot is unset; lowercased because the prefix test
        // below compares lowercased paths.
        val winDir = (System.getenv("SystemRoot") ?: "C:\\Windows").lowercase()
        // Processes whose command path can't be read are dropped, so apps run by other users may
        // not show up.
        return ProcessHandle.allProcesses()
            .toList()
            .mapNotNull { it.info().command().orElse(null) }
            .filterNot { path -> path.lowercase().startsWith(winDir) }
            .map { File(it).name }
            .filter { it.endsWith(".exe", ignoreCase = true) && it.lowercase() !in own }
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }
    }

    /** OS file dialog; returns only the exe name. */
    fun pickFile(): String? {
        // No owner frame, so the dialog stands alone; the title comes from the apps_browse string.
        val dialog = FileDialog(null as Frame?, str("apps_browse"), FileDialog.LOAD)
        dialog.file = "*.exe"
        dialog.isVisible = true
        // Null when the dialog is cancelled or the chosen file is not an .exe.
        return dialog.file?.takeIf { it.endsWith(".exe", ignoreCase = true) }
    }
}
