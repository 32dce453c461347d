package app.planb.vpn.desktop

/**
 * Same delegation as buildConfigUp; a null uplink is returned unchanged.
 */
fun followNetworkUp(): Core.Uplink? {
    return Core.uplink()
}
