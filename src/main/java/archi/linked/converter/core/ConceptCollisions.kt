/*
 * Compares what each input file of one model says about the same resource before the files are
 * merged. The same id typed differently by two files is a collision, which stops the run; the same
 * id labelled differently is label variance, settled after all files are read by keeping the label
 * most files give (the alphabetically first on a tie), so input order does not decide it.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS

class ConceptCollisions {
    /** For each typed resource, its set of types and the files that gave it. */
    private val types = mutableMapOf<Resource, MutableMap<Set<Value>, MutableList<String>>>()
    /** For each labelled resource, each label and the files that gave it. */
    private val labels = mutableMapOf<Resource, MutableMap<Literal, MutableList<String>>>()

    /** Records the types and labels one file's [emitted] statements give. */
    fun inspect(emitted: Model, sourceName: String) {
        for (subject in emitted.filter(null, RDF.TYPE, null).subjects()) {
            val typeSet = emitted.filter(subject, RDF.TYPE, null).objects().toSet()
            types.getOrPut(subject) { mutableMapOf() }.getOrPut(typeSet) { mutableListOf() } += sourceName
        }
        for (st in emitted.filter(null, SKOS.PREF_LABEL, null)) {
            val label = st.`object` as? Literal ?: continue
            labels.getOrPut(st.subject) { mutableMapOf() }.getOrPut(label) { mutableListOf() } += sourceName
        }
    }

    /** Keeps one label per resource and language in [merged], removing the others; reports each decision. */
    fun resolveLabelVariance(merged: Model, warn: (String) -> Unit) {
        for ((subject, byLabel) in labels) {
            for ((_, variants) in byLabel.entries.groupBy { it.key.language.orElse("") }) {
                if (variants.size < 2) continue
                val kept = variants.sortedWith(compareBy({ -it.value.distinct().size }, { it.key.label })).first().key
                variants.map { it.key }.filter { it != kept }.forEach { merged.remove(subject, SKOS.PREF_LABEL, it) }
                warn("$subject is labelled " + variants.joinToString { (l, files) -> "'${l.label}' (${files.distinct().joinToString()})" } +
                    "; kept '${kept.label}'.")
            }
        }
    }

    /** Fails when any resource of model [modelId] was typed differently by two files. */
    fun requireNoCollisions(modelId: String) {
        val collisions = types.filterValues { it.size > 1 }
        check(collisions.isEmpty()) {
            "Model '$modelId' has ${collisions.size} id collision(s): " + collisions.entries.joinToString("; ") { (subject, byTypes) ->
                "$subject is " + byTypes.entries.joinToString(" but ") { (t, files) ->
                    t.joinToString("+") { (it as? IRI)?.localName ?: it.stringValue() } +
                        " in ${files.distinct().joinToString()}"
                }
            } + ". Give them distinct ids."
        }
    }
}
