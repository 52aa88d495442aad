/*
 * Holds the settings every notation's conversion shares: the input, the base IRI and model id the
 * IRIs are minted from, the core namespaces and the type mapping.
 */
package archi.linked.converter.core

import java.io.File

data class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String,
    val nsCoreVis: String,
    val typeMapping: TypeMapping,
)
