/*
 * Sends the code to the API; on Ok saves it with its access, otherwise shows the answer's message
 * key.
 */
package app.planb.vpn.desktop

suspend fun Model.enterWork(raw: String) {
    when (val a = Api.fetch(raw, Store.deviceId)) {
        is Answer.Ok -> {
            Log.i("код принят")
            // Stored trimmed and upper-cased, though the untrimmed raw text was sent.
            Store.code = raw.trim().uppercase()
            save(a.access)
            hasCode = true
        }
        is Answer.Refused -> {
            Log.i("код отклонён: ${a.key}")
            message = str(a.key)
        }
        is Answer.NoNetwork -> {
            Log.i("код: нет связи")
            message = str(a.key)
        }
    }
    busy = false
}
