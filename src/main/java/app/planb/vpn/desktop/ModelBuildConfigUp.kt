package app.planb.vpn.desktop

/**
 * Delegates to Core.uplink(); null passes straight through to the caller.
 */
fun buildConfigUp(): Core.Uplink? {
    return Core.uplink()
}
