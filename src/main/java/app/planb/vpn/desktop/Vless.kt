package app.planb.vpn.desktop

/** Параметры подключения VLESS (REALITY: [sni], [pbk], [sid], [flow]). */
data class Vless(
    val uuid: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String,
    val flow: String,
)
