/*
 * Resolves a domain's A record by sending one DNS query over TCP through a SOCKS5 proxy, and turns
 * the outcome into a Result status. queryA normalizes the name and builds a query with a random
 * transaction ID. It then opens a socket to the proxy and runs the no-auth greeting, then a
 * CONNECT to the DNS server address. Only after both succeed does it write the length-prefixed
 * query and read the length-prefixed reply. parseDnsResponse checks that reply against the
 * transaction ID. Exceptions raised during the exchange are caught and mapped to statuses instead
 * of propagating.
 */
package com.taldelor.app

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom

/**
 * Holds only constants, so there is no state shared between calls; each queryA call opens and
 * closes its own socket.
 */
object XrayDnsWarmupClient {
    private const val DNS_HOST = "10.0.0.2"
    private const val DNS_PORT = 53
    private const val SOCKS_HOST = ""
    private const val SOCKS_PORT = 10808
    private const val CONNECT_TIMEOUT_MS = 2000
    /**
     * CONNECT_TIMEOUT_MS bounds only the TCP connect to the proxy. IO_TIMEOUT_MS becomes
     * soTimeout, which limits each blocking read separately rather than the whole exchange.
     */
    private const val IO_TIMEOUT_MS = 12000

    enum class Status {
        SUCCESS,       // RCODE=0 (NOERROR)
        NXDOMAIN,      // RCODE=3; also counts as completed
        DNS_ERROR,     // any other RCODE, or malformed DNS response
        TIMEOUT,       // socket timed out
        SOCKS_ERROR,   // SOCKS5 handshake or DNS CONNECT failed
        IO_ERROR,      // any other failure
        INVALID_DOMAIN // domain failed normalization
    }

    /**
     * rcode and answerCount are filled only when the reply header passed the ID and response-flag
     * checks; otherwise they keep their defaults.
     */
    data class Result(
        val status: Status,
        val rcode: Int? = null,
        val answerCount: Int = 0,
        val elapsedMs: Long = 0L,
        val message: String? = null,
    ) {
        /**
         * NXDOMAIN counts as completed because the server gave a definitive answer, even though
         * the name does not exist.
         */
        val completed: Boolean
            get() = status == Status.SUCCESS || status == Status.NXDOMAIN
    }

    /**
     * Trims whitespace, removes every trailing dot and lowercases, so " Example.COM. " becomes
     * "example.com". Labels must be 1 to 63 characters of letters, digits, '-' or '_', and the
     * total is capped at 253 characters. This rejects names such as "a..b" or ".com".
     */
    private fun normalizeDomain(raw: String): String? {
        val domain = raw.trim().trimEnd('.').lowercase(Locale.ROOT)
        if (domain.isEmpty() || domain.length > 253) return null
        val labels = domain.split('.')
        if (labels.isEmpty()) return null
        for (label in labels) {
            if (label.isEmpty() || label.length > 63) return null
            for (ch in label) {
                if (!ch.isLetterOrDigit() && ch != '-' && ch != '_') return null
            }
        }
        return domain
    }

    /**
     * The name field starts at 1 for the closing zero byte, and each label adds a length byte plus
     * its bytes. For "example.com" that is 1 + 8 + 4 = 13, so the packet is 12 + 13 + 4 = 29
     * bytes.
     */
    private fun buildAQuery(domain: String, txId: Int): ByteArray {
        val labels = domain.split('.')
        var qnameLen = 1
        for (label in labels) {
            qnameLen += 1 + label.toByteArray(Charsets.UTF_8).size
        }
        val packet = ByteArray(12 + qnameLen + 4)
        // The transaction ID is stored big-endian in bytes 0 and 1.
        packet[0] = ((txId ushr 8) and 0xFF).toByte()
        packet[1] = (txId and 0xFF).toByte()
        // Flags 0x0100 set only the recursion-desired bit, and bytes 4 to 5 set the question count
        // to 1. The answer, authority and additional counts stay zero from array initialization.
        packet[2] = 0x01
        packet[3] = 0x00
        packet[4] = 0
        packet[5] = 1
        var pos = 12
        for (label in labels) {
            val bytes = label.toByteArray(Charsets.UTF_8)
            packet[pos++] = bytes.size.toByte()
            System.arraycopy(bytes, 0, packet, pos, bytes.size)
            pos += bytes.size
        }
        // The zero byte ends the name. It is followed by QTYPE 1 (A) and QCLASS 1 (IN), each two
        // bytes big-endian.
        packet[pos++] = 0
        packet[pos++] = 0
        packet[pos++] = 1
        packet[pos++] = 0
        packet[pos++] = 1
        return packet
    }

    /**
     * Stream end raises EOFException, which queryA reports as IO_ERROR.
     */
    private fun readByte(stream: BufferedInputStream): Int {
        val value = stream.read()
        if (value < 0) throw EOFException("unexpected EOF")
        return value
    }

    /**
     * Loops because a single read may return fewer bytes than requested.
     */
    private fun readFully(stream: BufferedInputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = stream.read(buffer, offset, buffer.size - offset)
            if (read < 0) throw EOFException("unexpected EOF")
            offset += read
        }
    }

    private fun skipFully(stream: BufferedInputStream, count: Int) {
        var remaining = count
        while (remaining > 0) {
            if (stream.read() < 0) throw EOFException("unexpected EOF")
            remaining--
        }
    }

    /**
     * Parse a DNS response. Returns a Result with the status and elapsed time.
     *
     * RCODE=0 maps to SUCCESS, RCODE=3 to NXDOMAIN, any other RCODE to DNS_ERROR.
     */
    private fun parseDnsResponse(buffer: ByteArray, txId: Int, startNs: Long): Result {
        if (buffer.size < 12) {
            return Result(
                Status.DNS_ERROR,
                elapsedMs = elapsedMs(startNs),
                message = "DNS response shorter than header",
            )
        }

        // A reply whose ID differs from the one sent is rejected as DNS_ERROR.
        val responseId = ((buffer[0].toInt() and 0xFF) shl 8) or
            (buffer[1].toInt() and 0xFF)
        if (responseId != txId) {
            return Result(
                Status.DNS_ERROR,
                elapsedMs = elapsedMs(startNs),
                message = "DNS transaction ID mismatch",
            )
        }

        val flags = ((buffer[2].toInt() and 0xFF) shl 8) or
            (buffer[3].toInt() and 0xFF)
        // The top flag bit (QR) must be set for a packet to be a response.
        if ((flags and 0x8000) == 0) {
            return Result(
                Status.DNS_ERROR,
                elapsedMs = elapsedMs(startNs),
                message = "DNS packet is not a response",
            )
        }

        // RCODE is the low four bits of the flags, so flags 0x8183 give rcode 3 and therefore
        // NXDOMAIN. The answer count comes from bytes 6 to 7.
        val rcode = flags and 0x000F
        val answerCount = ((buffer[6].toInt() and 0xFF) shl 8) or
            (buffer[7].toInt() and 0xFF)

        return when (rcode) {
            0 -> Result(
                Status.SUCCESS,
                rcode = rcode,
                answerCount = answerCount,
                elapsedMs = elapsedMs(startNs),
            )
            3 -> {
                Result(
                    Status.NXDOMAIN,
                    rcode = rcode,
                    answerCount = answerCount,
                    elapsedMs = elapsedMs(startNs),
                )
            }
            else -> Result(
                Status.DNS_ERROR,
                rcode = rcode,
                answerCount = answerCount,
                elapsedMs = elapsedMs(startNs),
                message = "DNS RCODE=$rcode",
            )
        }
    }

    private fun elapsedMs(startNs: Long): Long {
        // Integer division truncates, so 1.9 ms reports as 1.
        return (System.nanoTime() - startNs) / 1_000_000L
    }

    fun queryA(domain: String): Result {
        val normalized = normalizeDomain(domain)
            ?: return Result(Status.INVALID_DOMAIN, message = "invalid domain")
        // The timer starts after normalization, so an INVALID_DOMAIN result always has elapsedMs
        // 0.
        val startNs = System.nanoTime()
        return try {
            // The bounds give 0 to 65535, which is exactly the 16 bits the header holds.
            val txId = ThreadLocalRandom.current().nextInt(0, 0x10000)
            val query = buildAQuery(normalized, txId)
            // use closes the socket on every exit, including the early return@use and any thrown
            // exception.
            Socket().use { socket ->
                socket.soTimeout = IO_TIMEOUT_MS
                socket.connect(InetSocketAddress(SOCKS_HOST, SOCKS_PORT), CONNECT_TIMEOUT_MS)
                val input = BufferedInputStream(socket.getInputStream())
                val output = BufferedOutputStream(socket.getOutputStream())

                socksHandshake(input, output)
                socksConnectDns(input, output)

                // DNS over TCP prefixes each message with its two-byte big-endian length; a
                // 29-byte query is preceded by 0x00, 0x1D.
                output.write((query.size ushr 8) and 0xFF)
                output.write(query.size and 0xFF)
                output.write(query)
                output.flush()

                val high = readByte(input)
                val low = readByte(input)
                val responseLen = (high shl 8) or low
                // A length under 12 cannot hold a DNS header, so the reply is rejected before any
                // buffer is allocated.
                if (responseLen < 12 || responseLen > 65535) {
                    return@use Result(
                        Status.DNS_ERROR,
                        elapsedMs = elapsedMs(startNs),
                        message = "invalid DNS response length: $responseLen",
                    )
                }

                val response = ByteArray(responseLen)
                readFully(input, response)
                parseDnsResponse(response, txId, startNs)
            }
        } catch (e: SocketTimeoutException) {
            Result(Status.TIMEOUT, elapsedMs = elapsedMs(startNs), message = e.message)
        } catch (e: SocksException) {
            Result(Status.SOCKS_ERROR, elapsedMs = elapsedMs(startNs), message = e.message)
        } catch (e: Exception) {
            Result(Status.IO_ERROR, elapsedMs = elapsedMs(startNs), message = e.message)
        }
    }

    /**
     * Thrown only by the SOCKS steps, which lets queryA tell proxy protocol failures apart from
     * other I/O errors.
     */
    class SocksException(message: String) : Exception(message)

    private fun socksHandshake(input: BufferedInputStream, output: BufferedOutputStream) {
        /**
         * The greeting offers version 5 with one method, no authentication. The proxy answers with
         * its version and the chosen method.
         */
        output.write(byteArrayOf(0x05, 0x01, 0x00))
        output.flush()
        val version = readByte(input)
        val method = readByte(input)
        if (version != 0x05) {
            throw SocksException("invalid SOCKS version: $version")
        }
        if (method != 0x00) {
            throw SocksException("SOCKS no-auth rejected: method=$method")
        }
    }

    private fun socksConnectDns(input: BufferedInputStream, output: BufferedOutputStream) {
        // IPv4 bytes of DNS_HOST
        val ip = byteArrayOf(10, 0, 0, 2)
        // The request is version 5, command CONNECT, a reserved zero byte, then address type IPv4,
        // four address bytes and the big-endian port (53 becomes 0x00, 0x35).
        val request = byteArrayOf(
            0x05,
            0x01,
            0x00,
            0x01,
            ip[0],
            ip[1],
            ip[2],
            ip[3],
            ((DNS_PORT ushr 8) and 0xFF).toByte(),
            (DNS_PORT and 0xFF).toByte(),
        )
        output.write(request)
        output.flush()

        val version = readByte(input)
        val reply = readByte(input)
        // This reserved reply byte is read and discarded.
        readByte(input)
        val atyp = readByte(input)
        if (version != 0x05) {
            throw SocksException("invalid CONNECT response version: $version")
        }
        if (reply != 0x00) {
            throw SocksException("SOCKS CONNECT failed: reply=${socksReplyName(reply)} ($reply)")
        }
        // The bound address length depends on its type: four bytes, a length-prefixed name, or
        // sixteen bytes, followed by two port bytes. All of it must be consumed so the next byte
        // read is the DNS length prefix.
        when (atyp) {
            0x01 -> skipFully(input, 4)
            0x03 -> skipFully(input, readByte(input))
            0x04 -> skipFully(input, 16)
            else -> throw SocksException("invalid SOCKS BND address type: $atyp")
        }
        skipFully(input, 2)
    }

    /**
     * Turns SOCKS5 reply codes into readable text for the SOCKS_ERROR message; unlisted codes
     * become "unknown".
     */
    private fun socksReplyName(reply: Int): String {
        return when (reply) {
            0x01 -> "general failure"
            0x02 -> "connection not allowed"
            0x03 -> "network unreachable"
            0x04 -> "host unreachable"
            0x05 -> "connection refused"
            0x06 -> "TTL expired"
            0x07 -> "command not supported"
            0x08 -> "address type not supported"
            else -> "unknown"
        }
    }
}
