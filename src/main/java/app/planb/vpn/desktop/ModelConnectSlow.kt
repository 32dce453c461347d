/*
 * Shows a slow-adapter message if still connecting after twelve seconds.
 */
package app.planb.vpn.desktop

import kotlinx.coroutines.delay

suspend fun Model.connectSlow() {
    delay(12_000)
    if (state == "connecting") message = str("msg_slow_adapter")
}
