/*
 * Holds the user's addresses, country, region, consent details and three sets of network names as
 * mutable fields that other code fills and reads; only updateIp fills anything itself, from the
 * device's network interfaces.
 */
package com.velvovik.internal.services

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * What is known about the user's device and region, from the remote config or the device.
 */
internal class UserInfo {
    var ipv4: String? = null
    var ipv6: String? = null
    var countryIso3: String? = null
    var region: String? = null
    var consentLink: String? = null
    var consentSource: Int? = null
    var testDevices: MutableSet<String>? = null
    var blockedNetworks: MutableSet<String>? = null
    var allowedNetworks: MutableSet<String>? = null

    /** Takes the addresses of the first active non-loopback network interface. */
    fun updateIp() {
        try {
            // A null enumeration means there are no interfaces, so nothing changes.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return
            for (item in interfaces) {
                if (item.isLoopback || !item.isUp) continue
                for (address in item.inetAddresses) {
                    if (address.isLoopbackAddress || address.isLinkLocalAddress) continue
                    val host = address.hostAddress ?: continue
                    // An address already set, by this call or an earlier one, is kept; only null
                    // fields are filled.
                    if (address is Inet4Address && ipv4 == null) ipv4 = host
                    // Drops any scope suffix after '%', so only the bare IPv6 address is stored.
                    if (address is Inet6Address && ipv6 == null) ipv6 = host.substringBefore('%')
                }
                // Stops at the first interface that gave an address, so later interfaces never add
                // to it.
                if (ipv4 != null || ipv6 != null) return
            }
        } catch (e: Throwable) {
            // A failure is logged only in debug mode, and the fields keep whatever was found
            // before it.
            if (Services.debugEnabled) android.util.Log.println(android.util.Log.DEBUG, "UserInfo", "Read IP failed: $e")
        }
    }
}
