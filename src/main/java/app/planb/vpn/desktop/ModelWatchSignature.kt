package app.planb.vpn.desktop

/**
 * Returns Core.netSignature() as is, null included.
 */
fun watchSignature(): String? {
    return Core.netSignature()
}
