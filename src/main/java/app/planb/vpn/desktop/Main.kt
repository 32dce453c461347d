package app.planb.vpn.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

fun main() {
    if (!SingleInstance.acquire()) return
    val model = Model()
    application {
        val visible = remember { mutableStateOf(true) }
        val windowState = rememberWindowState(width = 440.dp, height = 780.dp)
        val menu = remember { TrayMenu(model, this) }
        Tray(TrayIcon(model.state), tooltip = str("app_name"), onAction = { SingleInstance.show() }, menu = { menu(this) })
        // A hidden window composes nothing: these two watch its visibility from outside it.
        raiseVisibleEffect(SingleInstance.raise.intValue, visible)
        syncShownEffect(model, visible)
        // Closing the window only hides it; the tray's quit ends the program.
        Window(onCloseRequest = { visible.value = false }, state = windowState, visible = visible.value, title = str("app_name")) {
            focusWindowEffect(SingleInstance.raise.intValue, windowState, this)
            reopenListenerEffect()
            trayClickEffect()
            Screens(model)
        }
    }
}
