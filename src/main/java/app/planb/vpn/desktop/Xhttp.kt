package app.planb.vpn.desktop

/** Параметры подключения VLESS через xhttp. */
data class Xhttp(
    val uuid: String,
    val host: String,
    val port: Int,
    val ports: List<Int>,
    val sni: String,
    val pbk: String,
    val sid: String,
    val path: String,
    val fp: String,
    val mode: String,
    // Необязательный список адресов-кандидатов.
    val addrs: List<String>? = null,
)
