/*
 * Writes extension assertions as triples: predicates and IRI targets are expanded from the
 * declared prefixes (a bare target resolves against the global-id namespace), literals are
 * written as plain strings, and links run forward, backward or both ways. An assertion that cannot
 * be written is reported with where it was read, and the rest go on.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import java.util.Locale

class ExtensionAssertionEmitter(
    private val prefixes: Map<String, String>,
    private val nsGlobalId: String?,
    private val warn: (String) -> Unit,
    private val vf: ValueFactory,
) {
    /** Writes [assertions] about the subjects [resolve] finds for their tokens; returns the triples written. */
    fun emit(assertions: List<ExtensionAssertion>, graph: IRI, resolve: (String) -> IRI?, mb: ModelBuilder): Int =
        assertions.sumOf { a ->
            val subject = resolve(a.subject)
            if (subject == null) {
                warn("${a.origin}: no single element '${a.subject}' in this diagram, so the annotation was not attached.")
                0
            } else write(a, graph, subject, mb)
        }

    /** Writes [assertions] about [subject] itself; returns the triples written. */
    fun emitAbout(assertions: List<ExtensionAssertion>, graph: IRI, subject: IRI, mb: ModelBuilder): Int =
        assertions.sumOf { write(it, graph, subject, mb) }

    private fun write(a: ExtensionAssertion, graph: IRI, subject: IRI, mb: ModelBuilder): Int {
        val predicate = iri(a.predicate, a, global = false) ?: return 0
        val out = mb.namedGraph(graph)
        if (a.isLiteral) {
            out.subject(subject).add(predicate, vf.createLiteral(a.target))
            return 1
        }
        val target = iri(a.target, a, global = true) ?: return 0
        return when (a.reciprocity?.lowercase(Locale.ROOT) ?: "forward") {
            "forward" -> { out.subject(subject).add(predicate, target); 1 }
            "backward" -> { out.subject(target).add(predicate, subject); 1 }
            "both" -> { out.subject(subject).add(predicate, target); out.subject(target).add(predicate, subject); 2 }
            else -> {
                warn("${a.origin}: unknown direction '${a.reciprocity}'. Accepted: Forward, Backward, Both.")
                0
            }
        }
    }

    /** [token] as an IRI, or null after a warning; bare tokens resolve only when [global] and a global-id namespace is set. */
    private fun iri(token: String, a: ExtensionAssertion, global: Boolean): IRI? {
        expandIri(token, prefixes)?.let { return vf.createIRI(it) }
        if (':' !in token) {
            if (global && nsGlobalId != null) return vf.createIRI(nsGlobalId + token)
            warn("${a.origin}: '$token' has no prefix" +
                (if (global) " and no --ns-global-id is set" else "") + ", so the annotation was not written.")
        } else {
            warn("${a.origin}: unknown prefix '${token.substringBefore(':')}' in '$token'. " +
                "Declare it with '!la-prefix ${token.substringBefore(':')}: <iri>'.")
        }
        return null
    }
}

/**
 * [token] as a full IRI: `<iri>` and `scheme://…` or `urn:…` as written, `prefix:local` through
 * [prefixes]; null when it is none of these.
 */
fun expandIri(token: String, prefixes: Map<String, String>): String? = when {
    token.startsWith("<") && token.endsWith(">") -> token.substring(1, token.length - 1)
    "://" in token || token.startsWith("urn:") -> token
    ':' in token -> prefixes[token.substringBefore(':')]?.let { it + token.substringAfter(':') }
    else -> null
}
