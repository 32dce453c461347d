package app.planb.vpn.desktop

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * A diagnostic log in the data directory. Once it exceeds 200 KB it is trimmed
 * to its last 500 lines so it can't grow unbounded.
 */
object Log {
    private val file = File(Core.dataDir, "app.log")
    private val fmt = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")

    /**
     * Synchronized so that trimming and appending from different threads don't interleave.
     */
    @Synchronized
    fun i(text: String) {
        // Logging failures are swallowed so that diagnostics can never break the caller.
        runCatching {
            if (file.length() > 200_000) {
                // For example, at 200,001 bytes the file is rewritten to its last 500 lines before
                // the new line is added.
                file.writeText(file.readLines().takeLast(500).joinToString("\n") + "\n")
            }
            file.appendText("${LocalDateTime.now().format(fmt)}  $text\n")
        }
    }
}
