package app.planb.vpn.desktop

/** The settings server's answer to an access code. */
sealed class Answer {
    data class Ok(val access: Access) : Answer()

    /** Refused with the Strings [key] to show; [gone]: the code no longer exists and is forgotten. */
    data class Refused(val key: String, val gone: Boolean = false) : Answer()

    /** Neither the server nor the fallback addresses answered. */
    data class NoNetwork(val key: String) : Answer()
}

/** What a code gives: its name, the settings generation and the transports. */
data class Access(val name: String, val revision: String, val vless: Vless?, val xhttp: Xhttp?)
