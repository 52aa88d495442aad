/*
 * Checks a converted dataset against what the converter promises of its own output, and reports
 * each breach without failing the run: every model concept is in a model, every relationship has
 * one source and one target, and every node and link points at things that exist.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

object ConversionVerifier {
    fun reportOwnContract(model: Model, sources: String, nsCore: String, nsCoreVis: String, warn: (String) -> Unit) {
        val vf = SimpleValueFactory.getInstance()
        val vocab = LinkedArchiVocab(vf, nsCore, nsCoreVis)
        fun typed(type: IRI): Set<Resource> = model.filter(null, RDF.TYPE, type).subjects()
        fun count(s: Resource, p: IRI) = model.filter(s, p, null).objects().size
        val breaches = mutableListOf<String>()
        typed(vocab.modelConcept).filter { count(it, vocab.inModel) == 0 }
            .forEach { breaches += "$it is in no model" }
        typed(vocab.qualifiedRelationship).filter { count(it, vocab.source) != 1 || count(it, vocab.target) != 1 }
            .forEach { breaches += "$it does not have exactly one source and one target" }
        val elements = typed(vocab.element)
        typed(vocab.archNode).filter { n -> model.filter(n, vocab.archElement, null).objects().any { it !in elements } }
            .forEach { breaches += "node $it draws no known element" }
        val nodes = typed(vocab.archNode)
        for (link in typed(vocab.link)) {
            val ends = model.filter(link, vocab.archVisSource, null).objects() + model.filter(link, vocab.archVisTarget, null).objects()
            ends.filter { it !in nodes }.forEach { breaches += "link $link ends at $it, which is not drawn" }
        }
        breaches.forEach { warn("$sources: output contract: $it.") }
    }
}
