package app.planb.vpn.desktop

/**
 * Only start, stop and running are required; every other member defaults to "not supported" or
 * off.
 */
interface Launcher {
    /** Starts the core with the given Xray config; true on success. */
    suspend fun start(configJson: String): Boolean

    /** Stops the core. */
    fun stop()

    /** Whether the core is running. */
    fun running(): Boolean

    /** Swaps in a new Xray config while running. True: the request went through. */
    fun reload(configJson: String): Boolean = false

    /** Asks a running core to restart. True: the request went through. */
    fun restart(): Boolean = false

    /** The state of the underlying tunnel, independent of the core process. */
    fun tunnelUp(): Boolean = false

    /** Enables/disables the kill switch. */
    fun setKillSwitch(on: Boolean) {}

    /** Does this installation need administrator rights at all. */
    fun needsRights(): Boolean = true

    /** Whether network changes are followed by the engine itself. */
    val followsNetwork: Boolean get() = false

    /** Is the launcher itself alive, even if the tunnel is off at the moment. */
    fun isAlive(): Boolean = false
}
