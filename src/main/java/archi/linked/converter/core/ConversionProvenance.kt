/*
 * Describes one run of a converter for the provenance graph: which converter and version, when,
 * by whom, from which source location and revision.
 */
package archi.linked.converter.core

import java.time.Instant

object ConversionProvenance {
    data class Run(
        val converter: String,
        val version: String?,
        val startedAt: Instant,
        val agent: String?,
        val sourceRevision: String?,
        /** The diagram index, or else the first input's folder. */
        val sourceLocation: String,
    )
}
