/*
 * Downloads the update with progress in updating, launches its installer and exits; a failed
 * download shows a message and returns.
 */
package app.planb.vpn.desktop

import kotlin.system.exitProcess
import kotlinx.coroutines.delay

suspend fun Model.installUpdate(update: Update) {
    val file = runCatching { Updater.download(update) { updating = it } }
        .onFailure {
            Log.i("обновление не удалось: ${it.message}")
            message = str("msg_update_failed")
            updating = null
        }
        .getOrNull() ?: return

    if (state == "on") reconnectFlag.writeText(System.currentTimeMillis().toString())
    SingleInstance.markUpdating()
    Log.i("обновление ${update.version} скачано, запускаю установщик")

    Updater.launch(file)
    // Stopped unless running on Windows with a live agent.
    if (!Core.isWindows || !WinService.agentAlive()) {
        Core.launcher.stop()
    }
    delay(700)
    exitProcess(0)
}
