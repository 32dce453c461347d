/*
 * Reconfigures only when refresh succeeds and changes the stored revision.
 */
package app.planb.vpn.desktop

suspend fun Model.connectRevision() {
    val before = Store.revision
    if (refresh() && Store.revision != before) {
        Log.i("настройки на сервере сменились — переподнимаю")
        reconfigure()
    }
}
