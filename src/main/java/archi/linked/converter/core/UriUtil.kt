/*
 * Joins IRI parts and normalizes a base IRI so that the same inputs always give the same string,
 * which keeps the IRIs convert mints and the links render embeds equal.
 */
package archi.linked.converter.core

object UriUtil {
    /** The base with surrounding blanks dropped and a trailing `/` added unless it ends in `/` or `#`. */
    fun normalizeBase(base: String): String {
        val trimmed = base.trim()
        return if (trimmed.endsWith("/") || trimmed.endsWith("#")) trimmed else "$trimmed/"
    }

    /** [base] followed by [path], with exactly one `/` between them where [base] ends in a slash. */
    fun join(base: String, path: String): String =
        if (base.endsWith("/")) base + path.trimStart('/') else base + path
}
