/*
 * Process finder that never resolves a connection to a process: every lookup returns -1, whatever
 * its arguments.
 */
package com.taldelor.app

import libv2ray.ProcessFinder

internal class AutoReconnectProcessFinder : ProcessFinder {
    override fun findProcessByConnection(
        protocol: String?,
        sourceAddress: String?,
        sourcePort: Long,
        destinationAddress: String?,
        destinationPort: Long
    ): Long {
        return -1L
    }
}
