/*
 * Writes one converted dataset to every requested artifact. Each artifact's profile first filters
 * the statements; formats without named graphs get the triples of all graphs, TriG and N-Quads keep
 * the graphs. The core and core-vis prefixes are bound in every file.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.Rio

object RdfIo {
    /** Coordinates and styling, the core-vis terms the no-geometry profile drops. */
    private val GEOMETRY = setOf("x", "y", "width", "height", "bounds", "bendpoint", "style", "fillColor", "lineColor", "fontColor")

    /** Writes [model] to each of [specs] and passes each with the number of statements written to [written]. */
    fun writeAll(
        model: Model,
        specs: List<OutputSpec>,
        nsCore: String,
        nsCoreVis: String,
        written: (OutputSpec, Int) -> Unit,
    ) {
        for (spec in specs) {
            val statements = filter(model, spec.profile, nsCore, nsCoreVis)
            val out = if (spec.format.rdfFormat.supportsContexts()) statements
            else statements.mapTo(LinkedHashSet()) { it.withoutContext() }
            spec.file.absoluteFile.parentFile?.mkdirs()
            spec.file.outputStream().buffered().use { stream ->
                val writer = Rio.createWriter(spec.format.rdfFormat, stream)
                writer.startRDF()
                model.namespaces.forEach { writer.handleNamespace(it.prefix, it.name) }
                writer.handleNamespace("arch", nsCore)
                writer.handleNamespace("archvis", nsCoreVis)
                out.forEach(writer::handleStatement)
                writer.endRDF()
            }
            written(spec, out.size)
        }
    }

    private fun filter(model: Model, profile: OutputSpec.Profile, nsCore: String, nsCoreVis: String): Collection<Statement> {
        if (!profile.isFiltering) return model
        val vf = SimpleValueFactory.getInstance()
        fun typed(vararg types: String): Set<Resource> =
            types.flatMapTo(HashSet()) { model.filter(null, RDF.TYPE, vf.createIRI(it)).subjects() }
        val contents = if (profile == OutputSpec.Profile.NO_GEOMETRY) emptySet()
        else typed(nsCoreVis + "Node", nsCoreVis + "Link")
        val views = if (profile == OutputSpec.Profile.NO_DIAGRAMS) typed(nsCore + "View", nsCoreVis + "Diagram") else emptySet()
        val inView = vf.createIRI(nsCore, "inView")
        return model.filterTo(LinkedHashModel()) { st ->
            val p = st.predicate
            val geometry = p.namespace == nsCoreVis && p.localName in GEOMETRY
            val content = profile != OutputSpec.Profile.NO_GEOMETRY && (st.subject in contents || p == inView)
            !geometry && !content && st.subject !in views && st.`object` !in views
        }
    }

    private fun Statement.withoutContext(): Statement =
        SimpleValueFactory.getInstance().createStatement(subject, predicate, `object`)
}
