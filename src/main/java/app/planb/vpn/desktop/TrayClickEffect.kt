package app.planb.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.awt.SystemTray
import kotlinx.coroutines.delay

/**
 * Attaches a listener to the AWT tray icons so that a left single-click on the
 * tray icon shows the window.
 */
@Composable
internal fun trayClickEffect() {
    LaunchedEffect(Unit) {
        // Tray icons added after this lookup get no listener, which the delay is meant to avoid.
        delay(800) // let the tray icon get added first
        runCatching {
            SystemTray.getSystemTray().trayIcons.forEach {
                it.addMouseListener(TrayClickListener())
            }
        }
    }
}
