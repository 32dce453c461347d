/*
 * Keeps the app's settings in the java.util.prefs node app/planb/vpn, with each property reading
 * or writing its key on every access and caching nothing. Nullable strings and the two config
 * objects drop their key when set to null. Lists and config objects are stored as Gson JSON and
 * read back as empty or null when parsing fails. forget wipes the node but puts back a chosen set
 * of keys, and flush pushes pending writes out, returning any error.
 */
package app.planb.vpn.desktop

import com.google.gson.Gson
import java.util.UUID
import java.util.prefs.Preferences

// ── Хранилище ────────────────────────────────────────────────────────────────
//
// Настройки лежат в java.util.prefs, в узле app/planb/vpn: на Windows это реестр,
// на Linux — ~/.java/.userPrefs.

object Store {

    private val prefs = Preferences.userRoot().node("app/planb/vpn")
    private val gson = Gson()

    var code: String?
        get() = prefs.get("code", null)
        set(v) { if (v == null) prefs.remove("code") else prefs.put("code", v) }

    var disclosed: Boolean
        get() = prefs.getBoolean("disclosed", false)
        set(v) = prefs.putBoolean("disclosed", v)

    var revision: String?
        get() = prefs.get("revision", null)
        set(v) = if (v == null) prefs.remove("revision") else prefs.put("revision", v)

    var goodAddress: String?
        get() = prefs.get("goodAddress", null)
        set(v) = if (v == null) prefs.remove("goodAddress") else prefs.put("goodAddress", v)

    /** Идентификатор установки: создаётся один раз при первом обращении. */
    val deviceId: String
        get() = prefs.get("device", null) ?: UUID.randomUUID().toString().also { prefs.put("device", it) }

    var appsOnly: Boolean
        get() = prefs.getBoolean("appsOnly", false)
        set(v) = prefs.putBoolean("appsOnly", v)

    /**
     * Saved as a JSON array string: listOf("a", "b") becomes ["a","b"].
     */
    var apps: List<String>
        get() {
            val raw = prefs.get("apps", null) ?: return emptyList<String>()
            // Bad JSON, or the literal null (which makes fromJson return null and toList throw),
            // is caught and read as an empty list.
            return runCatching { gson.fromJson(raw, Array<String>::class.java).toList() }
                .getOrDefault(emptyList<String>())
        }
        set(v) = prefs.put("apps", gson.toJson(v))

    var killSwitch: Boolean
        get() = prefs.getBoolean("killSwitch", false)
        set(v) = prefs.putBoolean("killSwitch", v)

    // Хранятся как JSON; испорченная запись читается как null.
    var vless: Vless?
        get() = prefs.get("vless", null)?.let { runCatching { gson.fromJson(it, Vless::class.java) }.getOrNull() }
        set(v) = if (v == null) prefs.remove("vless") else prefs.put("vless", gson.toJson(v))

    var xhttp: Xhttp?
        get() = prefs.get("xhttp", null)?.let { runCatching { gson.fromJson(it, Xhttp::class.java) }.getOrNull() }
        set(v) = if (v == null) prefs.remove("xhttp") else prefs.put("xhttp", gson.toJson(v))

    /** По умолчанию "auto". */
    var method: String
        get() = prefs.get("method", "auto")
        set(v) = prefs.put("method", v)

    /** Стирает хранилище, сохраняя идентификатор установки, disclosed, выбор приложений и killSwitch. */
    fun forget() {
        // Every kept value is read before clear, because afterwards deviceId would mint a new UUID
        // and the other getters would fall back to their defaults.
        val keepDevice = deviceId
        val keepDisclosed = disclosed
        val keepAppsOnly = appsOnly
        val keepApps = apps
        val keepKill = killSwitch
        // Removes every key in the node, including code, revision, goodAddress, method and both
        // saved configs.
        prefs.clear()
        prefs.put("device", keepDevice)
        prefs.putBoolean("disclosed", keepDisclosed)
        appsOnly = keepAppsOnly
        apps = keepApps
        killSwitch = keepKill
    }

    /** Доводит запись до диска; ошибка возвращается в Result. */
    fun flush() = runCatching { prefs.flush() }
}
