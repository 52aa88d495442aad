/*
 * Lists the RDF formats convert writes, each with its RDF4J format and file extensions.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.rio.RDFFormat
import java.util.Locale

enum class OutputFormat(val rdfFormat: RDFFormat) {
    TURTLE(RDFFormat.TURTLE),
    TRIG(RDFFormat.TRIG),
    JSONLD(RDFFormat.JSONLD),
    RDFXML(RDFFormat.RDFXML),
    NTRIPLES(RDFFormat.NTRIPLES),
    NQUADS(RDFFormat.NQUADS);

    companion object {
        /** The format named [name] in any case; an unknown name is an error. */
        fun parse(name: String): OutputFormat =
            entries.firstOrNull { it.name == name.trim().uppercase(Locale.ROOT) }
                ?: throw IllegalArgumentException(
                    "Unknown format '$name'. Accepted: ${entries.joinToString(" | ")}."
                )

        /** The format [fileName]'s extension stands for, or null. */
        fun ofFileName(fileName: String): OutputFormat? {
            val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return entries.firstOrNull { ext in it.rdfFormat.fileExtensions }
        }
    }
}
