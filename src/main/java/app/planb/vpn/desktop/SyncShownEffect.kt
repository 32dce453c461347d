package app.planb.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Mirrors the window's visibility into model.shown and refreshes stale data
 * when the window is visible.
 */
@Composable
internal fun syncShownEffect(model: Model, visible: MutableState<Boolean>) {
    // Keyed on visibility, so it reruns only when visibility flips, refreshing once per showing.
    LaunchedEffect(visible.value) {
        model.shown = visible.value
        if (visible.value) model.refreshIfStale()
    }
}
