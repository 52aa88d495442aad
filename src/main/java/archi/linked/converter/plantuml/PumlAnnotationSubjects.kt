/*
 * Resolves the subject of an extension annotation, written as an element's id or its name, to the
 * element's IRI. A token that names several elements is handed to the caller with the candidates.
 */
package archi.linked.converter.plantuml

import org.eclipse.rdf4j.model.IRI

class PumlAnnotationSubjects(private val byToken: Map<String, List<IRI>>) {
    /** The IRI [token] names, or null: none named, or several, which go to [ambiguous]. */
    fun resolve(token: String, ambiguous: (String, List<IRI>) -> Unit): IRI? {
        val candidates = byToken[token].orEmpty()
        if (candidates.size > 1) ambiguous(token, candidates)
        return candidates.singleOrNull()
    }
}

/** The subjects of [elements], each reachable by its id and its name, minted by [iriOf]. */
fun pumlAnnotationSubjects(elements: List<PumlElement>, iriOf: (String) -> IRI): PumlAnnotationSubjects =
    PumlAnnotationSubjects(
        elements.flatMap { e -> listOf(e.id to e.id, e.name to e.id) }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, ids) -> ids.distinct().map(iriOf) }
    )
