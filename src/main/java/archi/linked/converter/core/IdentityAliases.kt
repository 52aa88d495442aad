/*
 * Says that a former IRI of a model or view now stands for the current one.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL

object IdentityAliases {
    /** `current owl:sameAs former` and `current dcterms:replaces former` in [graph]; nothing when they are equal. */
    fun emit(graph: IRI, current: IRI, former: IRI): Model {
        val out = LinkedHashModel()
        if (current == former) return out
        val vf = SimpleValueFactory.getInstance()
        out.add(vf.createStatement(current, OWL.SAMEAS, former, graph))
        out.add(vf.createStatement(current, DCTERMS.REPLACES, former, graph))
        return out
    }
}
