package app.planb.vpn.desktop

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * Запрос конфигурации по коду: GET /api/v1/config?code=…&device=….
 *
 * Ответы:
 *   200 → {name, revision, vless{}, xhttp{}}
 *   409 → код уже используется
 *   403 → код отключён
 *   404 → кода больше нет
 *   429 → слишком частые запросы
 *   иначе → ошибка сервера
 *
 * Любая ошибка транспорта падает на запасные IP. Только если и они не
 * помогли — [Answer.NoNetwork].
 */
object Api {

  private const val BASE = "https://api.config.example/api/v1/config"

  suspend fun fetch(code: String, device: String): Answer =
    withContext(Dispatchers.IO) {
      // Spaces anywhere in the code are dropped and case is folded, so "ab cd" and "ABCD" send the
      // same value.
      val clean = code.trim().uppercase().replace(" ", "")
      val url =
        URI(
            System.getProperty("planb.api", BASE) + "?code=" + URLEncoder.encode(clean, "UTF-8")
              + "&device=" + URLEncoder.encode(device, "UTF-8")
          )
          .toURL()

      var conn: HttpURLConnection? = null
      try {
        conn = (url.openConnection() as HttpURLConnection).apply {
          connectTimeout = 10_000
          readTimeout = 10_000
          setRequestProperty("Accept", "application/json")
        }
        // This local shadows the `code` parameter; from here on it is the HTTP status, not the
        // user's code.
        val code = conn.responseCode
        // Non-2xx bodies come from errorStream, which may be null; then the body is the empty
        // string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.use { s ->
          s.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.orEmpty()
        answer(code, body)
      } catch (e: Exception) {
        // Основной путь не пробился — пробуем запасные IP api. Если и они не
        // ответили, значит сеть до api закрыта.
        Log.i("сервер настроек не ответил (${e.javaClass.simpleName}) — пробую запасные адреса")
        // Only the path and query are resent, so the fallback hosts receive the same code and
        // device parameters.
        viaFallback(url.file) ?: Answer.NoNetwork("msg_no_network")
      } finally {
        // Runs after the fallback attempt too, so the primary connection is closed whichever way
        // the request ended.
        conn?.disconnect()
      }
    }

  /** Те же запросы, но на запасные IP api — когда основной путь закрыт. */
  private fun viaFallback(path: String): Answer? {
    for (ip in Net.fallbacks()) {
      // A failure on one address (connect, read or JSON parse) is logged and the next address is
      // tried.
      runCatching {
        Net.get(ip, path).use { r -> answer(r.status, r.text()) }
      }.onSuccess {
        Log.i("настройки получены через запасной адрес $ip")
        // Returns from viaFallback on the first address that answers, even with a refusal such as
        // 409.
        return it
      }.onFailure {
        Log.i("запасной адрес $ip: ${it.javaClass.simpleName}")
      }
    }
    return null
  }

  /** Разбор ответа, общий для основного и запасного путей. */
  private fun answer(code: Int, body: String): Answer = when (code) {
    200 -> {
      // A 200 whose body is not a JSON object throws here; on the primary path that sends the
      // request to the fallback addresses.
      val j = JsonParser.parseString(body).asJsonObject
      Answer.Ok(
        Access(
          name = str(j, "name"),
          revision = str(j, "revision"),
          vless = obj(j, "vless")?.let { vless(it) },
          xhttp = obj(j, "xhttp")?.let { xhttp(it) },
        )
      )
    }
    409 -> Answer.Refused("msg_code_in_use")
    403 -> Answer.Refused("msg_code_disabled")
    // Only a missing code is marked gone; every other refusal keeps the default.
    404 -> Answer.Refused("msg_code_gone", gone = true)
    429 -> Answer.Refused("msg_too_often")
    else -> Answer.Refused("msg_server_error")
  }

  private fun str(o: JsonObject, k: String, def: String = "") =
    if (o.has(k) && !o[k].isJsonNull) o[k].asString else def

  private fun int(o: JsonObject, k: String) =
    if (o.has(k) && !o[k].isJsonNull) o[k].asInt else 0

  private fun obj(o: JsonObject, k: String) =
    if (o.has(k) && o[k].isJsonObject) o[k].asJsonObject else null

  private fun vless(j: JsonObject): Vless? {
    // Without a uuid or a nonzero port the section is treated as absent, so Access gets null.
    val uuid = str(j, "uuid"); if (uuid.isEmpty() || int(j, "port") == 0) return null
    val host = str(j, "host")
    return Vless(
      uuid, host, int(j, "port"),
      str(j, "sni", host), str(j, "pbk"), str(j, "sid"),
      str(j, "flow", "xtls-rprx-vision"),
    )
  }

  private fun xhttp(j: JsonObject): Xhttp? {
    val uuid = str(j, "uuid"); if (uuid.isEmpty() || int(j, "port") == 0) return null
    val host = str(j, "host")
    val arr = j.getAsJsonArray("ports")
    // Falls back to the single port when "ports" is missing or empty, e.g. port 443 gives [443].
    val ports = arr?.map { it.asInt }?.takeIf { it.isNotEmpty() } ?: listOf(int(j, "port"))
    // addrs — IPv4-адреса в формате a.b.c.d; всё остальное отбрасывается.
    // Пустой массив считается отсутствующим.
    val addrs = j.getAsJsonArray("addrs")
      ?.mapNotNull { runCatching { it.asString }.getOrNull() }
      ?.filter { ip ->
        val parts = ip.split(".")
        parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 }
      }
    return Xhttp(
      uuid, host, int(j, "port"), ports,
      str(j, "sni", host), str(j, "pbk"), str(j, "sid"),
      str(j, "path", "/"), str(j, "fp", "safari"), str(j, "mode", "auto"),
      addrs?.takeIf { it.isNotEmpty() },
    )
  }
}
