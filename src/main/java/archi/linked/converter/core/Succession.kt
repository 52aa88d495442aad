/*
 * Mints the IRI of the model that an index entry names as its successor.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

object Succession {
    /** The successor's model IRI under [baseIri], or null when [metadata] names none. */
    fun successorIri(metadata: ModelMetadata?, baseIri: String, notation: String): IRI? =
        metadata?.successor?.let { IriMinting(SimpleValueFactory.getInstance(), baseIri, notation, it).modelIri() }
}
