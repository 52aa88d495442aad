/*
 * Decides the label of a view: the index title, else the diagram's own title, else the view id,
 * which is a warning, or an error when a title is required.
 */
package archi.linked.converter.core

import java.io.File

object DeclaredTitle {
    fun forView(
        indexTitle: String?,
        diagramTitle: String?,
        viewId: String,
        input: File,
        requireTitle: Boolean,
        report: (String) -> Unit,
    ): String {
        (indexTitle ?: diagramTitle)?.takeIf { it.isNotBlank() }?.let { return it }
        val missing = "${input.name}: neither the diagram index nor the diagram declares a title"
        require(!requireTitle) { "$missing, and --require-title is set. Add a 'title' line to the diagram." }
        report("$missing, so the view is labelled with its id '$viewId'.")
        return viewId
    }
}
