package app.planb.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener

/** Shows the window when the desktop reports that the app was reopened. */
@Composable
internal fun reopenListenerEffect() {
    LaunchedEffect(Unit) {
        // Desktop app events are not supported on every platform, so failures are swallowed and
        // reopen simply does nothing.
        runCatching {
            Desktop.getDesktop().addAppEventListener(AppReopenedListener { SingleInstance.show() })
        }
    }
}
