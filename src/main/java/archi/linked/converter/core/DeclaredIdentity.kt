/*
 * Settles the model and view ids a diagram is converted or rendered under. A declared id must be
 * usable as one IRI segment. Without a declared model id one is derived from the file name, with a
 * warning, unless a declaration is required.
 */
package archi.linked.converter.core

import java.io.File

object DeclaredIdentity {
    private val SEGMENT = Regex("[^\\s/?#<>\"{}|\\\\^`]+")

    fun modelId(declared: String?, input: File, requireDeclaration: Boolean, warn: (String) -> Unit = {}): String {
        declared?.let { return checked("model", it, input) }
        require(!requireDeclaration) {
            "${input.path}: no model id declared ('!la-model:<id>' or the index's modelId), and --require-id is set."
        }
        return LabelIdentity.slug(input.nameWithoutExtension).also {
            warn("${input.name}: no model id declared, so '$it' was derived from the file name.")
        }
    }

    fun viewId(declared: String?, input: File): String? = declared?.let { checked("view", it, input) }

    private fun checked(kind: String, id: String, input: File): String {
        require(SEGMENT.matches(id)) { "${input.path}: the $kind id '$id' cannot be one IRI segment." }
        return id
    }
}
