/*
 * Carries the settings of one PlantUML file's conversion. The model title, architecture state and
 * extension prefixes and assertions are drawn from the file's own annotations and its diagram
 * index entry, the file's declarations first.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.ArchitectureState
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.extension.ExtensionAssertion
import java.io.File

data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String,
    val nsCoreVis: String,
    val nsPuml: String,
    val nsUmlViewpoints: String,
    val typeMapping: TypeMapping,
    val emitSkosLabels: Boolean,
    val labelLanguage: String,
    val emitIdentifiers: Boolean,
    val emitDirectRelTriples: Boolean,
    val includeViews: Boolean,
    val svgBaseIri: String?,
    /** Path of the view's SVG below [svgBaseIri]. */
    val svgRelativePath: String?,
    /** The diagram index entry of the file, if any. */
    val metadata: ModelMetadata?,
    val emitExtensionData: Boolean,
    val externalAnnotations: InFileAnnotations,
    /** Namespace bare extension link targets resolve in. */
    val nsGlobalId: String?,
    val runProvenance: ConversionProvenance.Run?,
    val requireTitle: Boolean,
) {
    val modelTitle: String? get() = metadata?.modelTitle
    val architectureState: ArchitectureState? get() = externalAnnotations.architectureState
    val extensionPrefixes: Map<String, String> get() = metadata?.prefixes.orEmpty() + externalAnnotations.prefixes
    val extensionAssertions: List<ExtensionAssertion>
        get() = externalAnnotations.assertions + metadata?.elementAssertions.orEmpty()
    val viewAssertions: List<ExtensionAssertion>
        get() = externalAnnotations.viewAssertions + metadata?.viewAssertions.orEmpty()
    val modelAssertions: List<ExtensionAssertion> get() = metadata?.modelAssertions.orEmpty()
}

/** [ns] ending in `#` or `/`; a `/` is added otherwise. */
fun ensureHashOrSlash(ns: String): String = UriUtil.normalizeBase(ns)
