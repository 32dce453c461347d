/*
 * Shows the window through SingleInstance on a single left-button click on a tray icon; other
 * clicks are ignored.
 */
package app.planb.vpn.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class TrayClickListener internal constructor() : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) {
            SingleInstance.show()
        }
    }
}
