package app.planb.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** Makes the window visible whenever the raise counter is above zero. */
@Composable
internal fun raiseVisibleEffect(tick: Int, visible: MutableState<Boolean>) {
    // Keyed on tick, so each increment reruns it; the initial zero never forces the window
    // visible.
    LaunchedEffect(tick) { if (tick > 0) visible.value = true }
}
