/*
 * Supplies the provenance options of a converter command as a picocli mixin and resolves them,
 * once the first input is known, into the record of the run.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.ConversionProvenance
import picocli.CommandLine
import java.io.File
import java.time.Instant

class ProvenanceOptions {
    @CommandLine.Option(names = ["--prov-agent"], description = ["Who runs the conversion, recorded in the provenance graph."])
    var agent: String? = null

    @CommandLine.Option(names = ["--prov-source-revision"],
        description = ["Revision of the diagram sources (e.g. a commit id), recorded in the provenance graph."])
    var sourceRevision: String? = null

    @CommandLine.Option(names = ["--prov-timestamp"],
        description = ["ISO-8601 instant recorded as the run's time instead of now, for reproducible output."])
    var timestamp: String? = null

    /** The run record; its source location is [indexFile], else [primaryInput]'s folder. */
    fun resolve(primaryInput: File, converter: String, indexFile: File?): ConversionProvenance.Run =
        ConversionProvenance.Run(
            converter = converter,
            version = ProvenanceOptions::class.java.`package`?.implementationVersion,
            startedAt = timestamp?.let(Instant::parse) ?: Instant.now(),
            agent = agent,
            sourceRevision = sourceRevision,
            sourceLocation = (indexFile ?: primaryInput.absoluteFile.parentFile).path,
        )
}
