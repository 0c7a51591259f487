/*
 * Resolves a domain to its IPv4 and IPv6 addresses for React Native callers by sending hand-built
 * DNS queries over plain UDP, DNS over TLS or DNS over HTTPS. queryIP runs on a thread pool, where
 * it normalizes the domain, returns IP literals at once, parses the server string into a DnsServer
 * variant, then has queryAll send an A query and then an AAAA query. Each transport returns raw
 * response bytes or null, and parseResponse walks the DNS wire format to collect addresses that
 * match the query id and record type. Both resolving and rejecting the promise are posted to the
 * main looper.
 */
package com.zaltetix

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

@Instrumented
@ReactModule(name = DnsClientModule.NAME)
class DnsClientModule(context: ReactApplicationContext) :
  NativeDnsClientSpec(context) {

  /**
   * Cached pool, so concurrent queryIP calls each get a thread; shutdownNow in
   * onCatalystInstanceDestroy stops new work and interrupts running queries.
   */
  private val executor = Executors.newCachedThreadPool()
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun getName(): String = NAME

  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    executor.shutdownNow()
  }

  @ReactMethod
  override fun queryIP(domain: String, dnsServer: String, promise: Promise) {
    // Network work runs off the calling thread, and each return path inside this task posts
    // exactly one resolve or reject.
    executor.execute {
      val normalizedDomain = normalizeDomain(domain)
      if (normalizedDomain.isEmpty()) {
        rejectPromise(promise, IllegalArgumentException("domain is required"))
        return@execute
      }

      if (isIpLiteral(normalizedDomain)) {
        resolvePromise(promise, listOf(normalizedDomain))
        return@execute
      }

      // This runs after the literal check, so an IP-literal domain succeeds even when the server
      // string is invalid.
      val parsedServer =
        try {
          parseDnsServer(dnsServer)
        } catch (exception: IllegalArgumentException) {
          rejectPromise(promise, exception)
          return@execute
        }

      // Only IllegalArgumentException rejects, for example from buildQuery on "a..b" or on a label
      // over 63 bytes; any other failure resolves with an empty list.
      val result =
        try {
          queryAll(parsedServer, normalizedDomain)
        } catch (exception: IllegalArgumentException) {
          rejectPromise(promise, exception)
          return@execute
        } catch (_: Exception) {
          emptyList()
        }
      resolvePromise(promise, result)
    }
  }

  /**
   * The two queries run one after the other on the same thread, each with its own random id; IPv4
   * results come first, and duplicates are removed.
   */
  private fun queryAll(server: DnsServer, domain: String): List<String> {
    val ipv4 = queryOnce(server, domain, RECORD_A)
    val ipv6 = queryOnce(server, domain, RECORD_AAAA)
    return (ipv4 + ipv6).unique()
  }

  private fun queryOnce(server: DnsServer, domain: String, recordType: Int): List<String> {
    val (queryId, query) = buildQuery(domain, recordType)
    val responseBytes =
      when (server) {
        is DnsServer.Udp -> queryUdp(server, query)
        is DnsServer.Dot -> queryDot(server, query)
        is DnsServer.Doh -> queryDoh(server, query)
      }
    // Null means the transport failed, timed out or got a non-2xx status, so that record type adds
    // no addresses.
    if (responseBytes == null) {
      return emptyList()
    }
    return parseResponse(responseBytes, queryId, recordType)
  }

  private fun queryUdp(server: DnsServer.Udp, query: ByteArray): ByteArray? {
    // A fresh unbound socket per query means the reply must arrive on the local port this query
    // used.
    val socket = DatagramSocket()
    return try {
      // receive blocks for at most QUERY_TIMEOUT_MS (2000 ms); a timeout throws and is mapped to
      // null.
      socket.soTimeout = QUERY_TIMEOUT_MS
      val address = InetAddress.getByName(server.host)
      socket.send(DatagramPacket(query, query.size, address, server.port))

      // Bytes of a datagram beyond 4096 are dropped by receive, so parsing sees only the records
      // that fit.
      val responseBuffer = ByteArray(MAX_UDP_PACKET_SIZE)
      val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
      socket.receive(responsePacket)
      // Copies only the received length, not the unused tail of the buffer.
      responsePacket.data.copyOfRange(responsePacket.offset, responsePacket.offset + responsePacket.length)
    } catch (_: Exception) {
      null
    } finally {
      try {
        socket.close()
      } catch (_: Exception) {
      }
    }
  }

  private fun queryDot(server: DnsServer.Dot, query: ByteArray): ByteArray? {
    var socket: SSLSocket? = null
    return try {
      val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
      // The socket is created unconnected so that connect can take a timeout.
      socket = factory.createSocket() as SSLSocket
      socket.soTimeout = QUERY_TIMEOUT_MS
      socket.connect(InetSocketAddress(server.host, server.port), QUERY_TIMEOUT_MS)
      // Forcing the handshake here makes the session available for the name check before any query
      // bytes are sent.
      socket.startHandshake()
      // An SSLSocket handshake does not by itself match the certificate to the host, so the
      // default hostname verifier does it, and a mismatch yields null.
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server.host, socket.session)) {
        return null
      }

      val output = socket.outputStream
      val input = socket.inputStream
      // DNS over TCP/TLS prefixes each message with a two-byte length
      output.write(byteArrayOf(((query.size shr 8) and 0xFF).toByte(), (query.size and 0xFF).toByte()))
      output.write(query)
      output.flush()

      // The reply's two-byte big-endian length comes first; bytes 0x01 0x2C give 300.
      val sizeBytes = readFully(input, 2) ?: return null
      val responseLength = ((sizeBytes[0].toInt() and 0xFF) shl 8) or (sizeBytes[1].toInt() and 0xFF)
      if (responseLength <= 0) {
        return null
      }
      // Only the first framed message is read; a stream that ends early makes readFully return
      // null.
      readFully(input, responseLength)
    } catch (_: Exception) {
      null
    } finally {
      try {
        socket?.close()
      } catch (_: Exception) {
      }
    }
  }

  private fun queryDoh(server: DnsServer.Doh, query: ByteArray): ByteArray? {
    var connection: HttpURLConnection? = null
    return try {
      // The connection is wrapped by the instrumentation helper; a non-HTTP URL fails the cast,
      // which is caught and mapped to null.
      connection = URLConnectionInstrumentation.openConnection(URL(server.url).openConnection()) as HttpURLConnection
      connection.connectTimeout = QUERY_TIMEOUT_MS
      connection.readTimeout = QUERY_TIMEOUT_MS
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/dns-message")
      connection.setRequestProperty("Accept", "application/dns-message")
      connection.outputStream.use { stream ->
        stream.write(query)
      }

      // Any status outside 200..299 yields null rather than an error.
      val code = connection.responseCode
      if (code !in 200..299) {
        return null
      }
      // The whole body is taken as one DNS message, with no length prefix as in DoT.
      connection.inputStream.use { stream ->
        stream.readBytes()
      }
    } catch (_: Exception) {
      null
    } finally {
      try {
        connection?.disconnect()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Loops because a read can return fewer bytes than asked; null means the stream ended before
   * targetBytes arrived, and a target of zero or less gives an empty array.
   */
  private fun readFully(input: InputStream, targetBytes: Int): ByteArray? {
    if (targetBytes <= 0) {
      return ByteArray(0)
    }
    val data = ByteArray(targetBytes)
    var offset = 0
    while (offset < targetBytes) {
      val read = input.read(data, offset, targetBytes - offset)
      if (read == -1) {
        return null
      }
      offset += read
    }
    return data
  }

  private fun buildQuery(domain: String, recordType: Int): Pair<Int, ByteArray> {
    // Random 16-bit id in 0..65535 that parseResponse requires the reply to echo.
    val queryId = ThreadLocalRandom.current().nextInt(0, 0xFFFF + 1)
    val normalized = normalizeDomain(domain)
    if (normalized.isEmpty()) {
      throw IllegalArgumentException("domain is required")
    }

    // Header: id, flags with recursion desired, one question, no other records
    val buffer = ByteArrayOutputStream()
    buffer.write((queryId shr 8) and 0xFF)
    buffer.write(queryId and 0xFF)
    buffer.write(0x01)
    buffer.write(0x00)
    buffer.write(0x00)
    buffer.write(0x01)
    buffer.write(0x00)
    buffer.write(0x00)
    buffer.write(0x00)
    buffer.write(0x00)
    buffer.write(0x00)
    buffer.write(0x00)

    // Labels are written as length-prefixed UTF-8 bytes, so example.com becomes 7 "example" 3
    // "com" followed by the terminating zero.
    normalized.split(".").forEach { label ->
      if (label.isEmpty()) {
        throw IllegalArgumentException("invalid domain")
      }
      val bytes = label.toByteArray(Charsets.UTF_8)
      if (bytes.size > 63) {
        throw IllegalArgumentException("invalid domain")
      }
      buffer.write(bytes.size)
      buffer.write(bytes)
    }
    // After the terminating zero come QTYPE (1 for A, 28 for AAAA) and QCLASS 1, both big-endian.
    buffer.write(0x00)
    buffer.write((recordType shr 8) and 0xFF)
    buffer.write(recordType and 0xFF)
    buffer.write(0x00)
    buffer.write(0x01)
    return queryId to buffer.toByteArray()
  }

  /**
   * Data shorter than the 12-byte header or carrying a different id gives an empty list, so a
   * reply to another query is ignored.
   */
  private fun parseResponse(data: ByteArray, expectedId: Int, recordType: Int): List<String> {
    if (data.size < DNS_HEADER_SIZE) {
      return emptyList()
    }

    val responseId = readUnsignedShort(data, 0)
    if (responseId != expectedId) {
      return emptyList()
    }

    // Each question is skipped as a name plus 4 bytes of type and class.
    val qdCount = readUnsignedShort(data, 4)
    val anCount = readUnsignedShort(data, 6)
    var pointer = DNS_HEADER_SIZE
    for (questionIndex in 0 until qdCount) {
      pointer = skipName(data, pointer)
      if (pointer < 0) {
        return emptyList()
      }
      pointer += 4
      if (pointer > data.size) {
        return emptyList()
      }
    }

    val results = mutableListOf<String>()
    // Each answer is a name, then type, class, TTL and rdlength (10 bytes in all), then rdata; a
    // truncated record stops parsing but keeps the addresses already collected.
    for (answerIndex in 0 until anCount) {
      pointer = skipName(data, pointer)
      if (pointer < 0 || pointer + 10 > data.size) {
        return results
      }

      val type = readUnsignedShort(data, pointer)
      val `class` = readUnsignedShort(data, pointer + 2)
      val rdLength = readUnsignedShort(data, pointer + 8)
      val rdataStart = pointer + 10
      // The pointer moves past rdata before filtering, so CNAME or other records ahead of the
      // addresses are stepped over.
      pointer = rdataStart + rdLength
      if (pointer > data.size) {
        return results
      }
      if (`class` != DNS_CLASS_IN || type != recordType) {
        continue
      }

      when (recordType) {
        RECORD_A -> {
          // The length must be exactly 4 for A and 16 for AAAA; records with other lengths are
          // skipped.
          if (rdLength == 4) {
            val address = data.copyOfRange(rdataStart, rdataStart + 4)
            // getByAddress on raw bytes only formats the address as text, with no lookup.
            results.add(InetAddress.getByAddress(address).hostAddress)
          }
        }
        RECORD_AAAA -> {
          if (rdLength == 16) {
            val address = data.copyOfRange(rdataStart, rdataStart + 16)
            results.add(InetAddress.getByAddress(address).hostAddress)
          }
        }
      }
    }

    return results
  }

  /**
   * Returns the index just past a name, or -1 if the name runs beyond the data; a label is skipped
   * by its length byte plus one, and a compression pointer is stepped over, not followed.
   */
  private fun skipName(data: ByteArray, startPointer: Int): Int {
    var pointer = startPointer
    if (pointer >= data.size) {
      return -1
    }

    while (pointer < data.size) {
      val value = data[pointer].toInt() and 0xFF
      when {
        value == 0 -> return pointer + 1
        // Compression pointer: two bytes end the name
        value and 0xC0 == 0xC0 -> {
          if (pointer + 1 >= data.size) {
            return -1
          }
          return pointer + 2
        }
        else -> pointer += value + 1
      }
    }
    return -1
  }

  /**
   * Big-endian 16-bit read; every caller first makes sure index + 1 lies within data.
   */
  private fun readUnsignedShort(data: ByteArray, index: Int): Int {
    val high = (data[index].toInt() and 0xFF) shl 8
    val low = data[index + 1].toInt() and 0xFF
    return high or low
  }

  private fun List<String>.unique(): List<String> {
    if (isEmpty()) {
      return this
    }
    val seen = linkedSetOf<String>()
    forEach { address ->
      if (address.isNotEmpty()) {
        seen.add(address)
      }
    }
    return seen.toList()
  }

  /**
   * " example.com. " becomes "example.com"; inner empty labels remain and make buildQuery throw.
   */
  private fun normalizeDomain(domain: String): String {
    return domain.trim().trim('.')
  }

  private fun parseDnsServer(value: String): DnsServer {
    val raw = value.trim()
    if (raw.isEmpty()) {
      throw IllegalArgumentException("dnsServer is required")
    }

    return when {
      raw.startsWith("https://") || raw.startsWith("http://") -> {
        validateDohUrl(raw)
        DnsServer.Doh(raw)
      }
      raw.startsWith("doh://") -> {
        val dohUrl = "https://${raw.removePrefix("doh://")}"
        validateDohUrl(dohUrl)
        DnsServer.Doh(dohUrl)
      }
      raw.startsWith("dot://") || raw.startsWith("tls://") -> {
        val (host, port) = parseHostPort(raw.substringAfter("://"), DOT_PORT)
        DnsServer.Dot(host, port)
      }
      raw.startsWith("udp://") -> {
        val (host, port) = parseHostPort(raw.substringAfter("://"), DNS_PORT)
        DnsServer.Udp(host, port)
      }
      else -> {
        val (host, port) = parseHostPort(raw, DNS_PORT)
        DnsServer.Udp(host, port)
      }
    }
  }

  private fun parseHostPort(value: String, defaultPort: Int): Pair<String, Int> {
    val input = value.trim()
    if (input.isEmpty()) {
      throw IllegalArgumentException("dnsServer is required")
    }

    if (input.startsWith("[")) {
      val endBracket = input.indexOf("]")
      if (endBracket == -1) {
        throw IllegalArgumentException("invalid dnsServer format")
      }
      val host = input.substring(1, endBracket)
      val trailing = input.substring(endBracket + 1)
      val port = if (trailing.isEmpty()) {
        defaultPort
      } else {
        parsePortSuffix(trailing, defaultPort)
      }
      return host to port
    }

    val firstColon = input.indexOf(":")
    val lastColon = input.lastIndexOf(":")
    if (firstColon != -1 && firstColon == lastColon) {
      val host = input.substring(0, firstColon)
      val portText = input.substring(firstColon + 1)
      if (host.isEmpty() || portText.isEmpty()) {
        throw IllegalArgumentException("invalid dnsServer format")
      }
      return host to parsePortText(portText)
    }

    return input to defaultPort
  }

  /**
   * Anything after ']' other than ':' followed by digits is a format error.
   */
  private fun parsePortSuffix(suffix: String, defaultPort: Int): Int {
    if (!suffix.startsWith(":")) {
      throw IllegalArgumentException("invalid dnsServer format")
    }
    return parsePortText(suffix.substring(1))
  }

  /**
   * Digits only, within 1..65535, so "0" and "70000" are both rejected.
   */
  private fun parsePortText(value: String): Int {
    if (value.isEmpty() || value.any { !it.isDigit() }) {
      throw IllegalArgumentException("invalid dnsServer port")
    }
    val port = value.toInt()
    if (port !in 1..65535) {
      throw IllegalArgumentException("invalid dnsServer port")
    }
    return port
  }

  /**
   * Checks only that the URL parses and has a host; the path is passed on unchanged.
   */
  private fun validateDohUrl(value: String) {
    val url =
      try {
        URL(value)
      } catch (_: Exception) {
        throw IllegalArgumentException("invalid dnsServer format")
      }

    val host = url.host
    if (host.isNullOrEmpty()) {
      throw IllegalArgumentException("invalid dnsServer format")
    }
  }

  private fun isIpLiteral(value: String): Boolean {
    return isIpv4(value) || isIpv6(value)
  }

  private fun isIpv4(value: String): Boolean {
    val parts = value.split(".")
    if (parts.size != 4) {
      return false
    }
    return parts.all { part ->
      if (part.isEmpty() || part.length > 3) {
        return@all false
      }
      if (!part.all(Char::isDigit)) {
        return@all false
      }
      val number = part.toInt()
      number in 0..255
    }
  }

  /**
   * Any string containing a colon is passed to InetAddress.getByName, and no exception counts as a
   * literal.
   */
  private fun isIpv6(value: String): Boolean {
    if (!value.contains(":")) {
      return false
    }
    return try {
      InetAddress.getByName(value)
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * One variant per transport; queryOnce picks the transport with an exhaustive when over these.
   */
  private sealed class DnsServer {
    data class Udp(val host: String, val port: Int) : DnsServer()
    data class Dot(val host: String, val port: Int) : DnsServer()
    data class Doh(val url: String) : DnsServer()
  }

  companion object {
    const val NAME = "DnsClient"

    private const val DNS_PORT = 53
    private const val DOT_PORT = 853
    /**
     * Used for the UDP receive, the TLS connect and reads, and the HTTP connect and read.
     */
    private const val QUERY_TIMEOUT_MS = 2000
    private const val DNS_HEADER_SIZE = 12

    private const val MAX_UDP_PACKET_SIZE = 4096

    /**
     * Wire-format type codes that parseResponse also uses to pick the expected address length.
     */
    private const val RECORD_A = 1
    private const val RECORD_AAAA = 28
    private const val DNS_CLASS_IN = 1
  }

  /**
   * The React array is built on the main thread in list order.
   */
  private fun resolvePromise(promise: Promise, values: List<String>) {
    mainHandler.post {
      val result = Arguments.createArray()
      values.forEach { value ->
        result.pushString(value)
      }
      promise.resolve(result)
    }
  }

  /**
   * Every failure uses the code DNS_QUERY_ERROR with the exception's message.
   */
  private fun rejectPromise(promise: Promise, exception: Exception) {
    mainHandler.post {
      promise.reject("DNS_QUERY_ERROR", exception.message, exception)
    }
  }
}
