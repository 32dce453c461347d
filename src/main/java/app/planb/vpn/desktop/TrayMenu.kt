/*
 * Builds the tray menu from the model's current state: a disabled status line, a connect or
 * disconnect toggle, open, send diagnostics and quit.
 */
package app.planb.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope

/** The tray menu content. */
class TrayMenu(private val model: Model, private val applicationScope: ApplicationScope) {

    @Composable
    operator fun invoke(tray: MenuScope) {
        tray.Item(str(stateKey(model.state)), enabled = false) {}
        // Enabled unless the model is busy while off, so disconnect stays clickable during busy
        // work.
        tray.Item(
            str(if (model.state == "off") "connect" else "disconnect"),
            enabled = !model.busy || model.state != "off",
        ) { model.toggle() }
        tray.Item(str("tray_open")) { SingleInstance.show() }
        tray.Item(
            str(if (model.sending) "diag_sending" else "diag_send"),
            enabled = !model.sending,
        ) {
            SingleInstance.show()
            model.sendDiag()
        }
        tray.Separator()
        // model.quit runs before exitApplication ends the application.
        tray.Item(str("tray_quit")) {
            model.quit()
            applicationScope.exitApplication()
        }
    }
}
