package app.planb.vpn.desktop

/** Доступная новая сборка: версия, адрес загрузки, SHA-256, размер и заметки. */
data class Update(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String?,
)
