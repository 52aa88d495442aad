/*
 * Turns names and labels into the tokens ids are built from: slug keeps the case and the letters
 * of a name and makes it safe as an IRI segment; canonical folds case and punctuation, so two
 * spellings of one label compare equal.
 */
package archi.linked.converter.core

import java.util.Locale

object LabelIdentity {
    private val UNSAFE = Regex("[^\\p{L}\\p{N}._~-]+")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * The name with every run of characters that are not letters, digits, `.`, `_`, `~` or `-`
     * replaced by `_`, e.g. "Order Service" gives "Order_Service". A name with nothing left gives
     * a token made from its hash, so it still has an id.
     */
    fun slug(name: String): String =
        UNSAFE.replace(name.trim(), "_").trim('_').ifEmpty { "id-" + Integer.toHexString(name.hashCode()) }

    /** The label lowercased with words joined by `-`, e.g. "Places Order" gives "places-order"; null when no word is left. */
    fun canonical(label: String): String? =
        NON_WORD.replace(label.lowercase(Locale.ROOT), "-").trim('-').ifEmpty { null }
}
