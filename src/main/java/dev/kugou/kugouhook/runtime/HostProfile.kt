/*
 * Declares a fixed set of three host profile constants, including UNKNOWN.
 */
package dev.kugou.kugouhook.runtime

enum class HostProfile {
    V20649,
    V20889,
    UNKNOWN
}
