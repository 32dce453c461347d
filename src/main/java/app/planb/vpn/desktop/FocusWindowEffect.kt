package app.planb.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay

/**
 * After a short delay, un-minimizes the window, brings it to the front and
 * requests focus whenever the raise counter is non-zero.
 */
@Composable
internal fun focusWindowEffect(
    raiseTick: Int,
    windowState: WindowState,
    windowScope: FrameWindowScope,
) {
    LaunchedEffect(raiseTick) {
        // Zero means no raise has been requested yet, so the first composition does nothing.
        if (raiseTick == 0) return@LaunchedEffect
        // Waits briefly so the window can become visible before it is raised and focused.
        delay(60)
        windowState.isMinimized = false
        with(windowScope.window) {
            toFront()
            // toggling always-on-top pushes the window above the others
            isAlwaysOnTop = true
            isAlwaysOnTop = false
            requestFocus()
        }
    }
}
