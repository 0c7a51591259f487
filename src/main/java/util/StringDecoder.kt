/*
 * Bytes that are not valid UTF-8 become replacement characters rather than an error.
 */
package util

/**
 * Stand-in for the hidden-string decoder: it decodes nothing and gives the data bytes back as
 * UTF-8 text, ignoring the key.
 */
object StringDecoder {
    fun decode(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)
}
