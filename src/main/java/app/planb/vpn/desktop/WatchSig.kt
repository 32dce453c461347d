package app.planb.vpn.desktop

import kotlinx.coroutines.CoroutineScope

/** Reads the current network signature; meant to run on a background dispatcher. */
internal val watchSig: suspend CoroutineScope.() -> String = { Core.netSignature() }
