/*
 * One extension statement read from a source comment or a diagram index entry: a subject token, a
 * predicate and a target that is either a literal value or an IRI, with the direction a link runs
 * in and where it was read, for messages.
 */
package archi.linked.converter.core.extension

data class ExtensionAssertion(
    /** An element id or name, or the view/model the assertion is about. */
    val subject: String,
    /** A `prefix:local` name or a full IRI. */
    val predicate: String,
    /** The literal value, or the target as a `prefix:local` name, full IRI or bare global id. */
    val target: String,
    /** Forward, Backward or Both, for links; null means Forward. */
    val reciprocity: String?,
    val isLiteral: Boolean,
    /** Where it was read, e.g. `order.puml:12`. */
    val origin: String,
) {
    companion object {
        /** An assertion with its fields trimmed and a quoted literal unquoted. */
        fun of(
            subject: String,
            predicate: String,
            value: String,
            reciprocity: String? = null,
            isLiteral: Boolean,
            where: String,
        ): ExtensionAssertion = ExtensionAssertion(
            subject = subject.trim(),
            predicate = predicate.trim(),
            target = value.trim().let { if (isLiteral) it.removeSurrounding("\"") else it },
            reciprocity = reciprocity?.trim()?.ifEmpty { null },
            isLiteral = isLiteral,
            where,
        )
    }
}
