/*
 * Keeps a composed id short enough to be one IRI path segment: a long id is cut and given a hash
 * suffix of the whole, so two long ids that share a prefix still differ.
 */
package archi.linked.converter.core

import java.security.MessageDigest

object IriSegment {
    /** The longest segment [bounded] returns. */
    const val MAX_LENGTH = 120

    /** [segment] itself when it fits in [MAX_LENGTH], else its head plus `_` and 12 hex digits of its SHA-256. */
    fun bounded(segment: String): String {
        if (segment.length <= MAX_LENGTH) return segment
        val digest = MessageDigest.getInstance("SHA-256").digest(segment.toByteArray(Charsets.UTF_8))
        val hash = digest.joinToString("") { "%02x".format(it) }.take(12)
        return segment.take(MAX_LENGTH - hash.length - 1) + "_" + hash
    }
}
