/*
 * Carries what a diagram index entry says about one diagram: its file, ids, titles, lifecycle and
 * architecture state, the names it was known by before, its successor and its extension
 * assertions.
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertion
import java.io.File

data class ModelMetadata(
    /** The entry's `file:` path, as written in the index. */
    val fileName: String,
    val modelId: String? = null,
    val viewId: String? = null,
    /** The view's title. */
    val title: String? = null,
    val modelTitle: String? = null,
    val state: LifecycleState? = null,
    val modelArchitectureState: ArchitectureState? = null,
    /** The model id of the model that replaces this one. */
    val successor: String? = null,
    val formerFileNames: List<String> = emptyList(),
    val formerModelIds: List<String> = emptyList(),
    val formerViewIds: List<String> = emptyList(),
    val prefixes: Map<String, String> = emptyMap(),
    val elementAssertions: List<ExtensionAssertion> = emptyList(),
    val viewAssertions: List<ExtensionAssertion> = emptyList(),
    val modelAssertions: List<ExtensionAssertion> = emptyList(),
) {
    /** The view id the entry gives; a blank one counts as none. */
    val effectiveViewId: String? get() = viewId?.takeIf { it.isNotBlank() }

    /** The names the rendered diagram had before: former view ids and former file base names. */
    val formerOutputNames: List<String>
        get() = (formerViewIds + formerFileNames.map { File(it).nameWithoutExtension }).distinct()
}
