/*
 * Names the SHACL shapes and ontologies bundled on the classpath as Turtle, and parses one into an
 * RDF4J Model on request.
 */
package archi.linked.converter.core.validation

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio

/**
 * The published shapes and ontologies, each a Turtle classpath resource.
 */
object PublishedAssets {

    /**
     * A bundled Turtle file: [name] is what users type, [resource] the classpath path.
     */
    data class Asset(val name: String, val resource: String) {
        /**
         * Parses the resource; fails with a clear message if it is not on the classpath.
         */
        fun load(): Model {
            val stream = PublishedAssets::class.java.classLoader.getResourceAsStream(resource)
                ?: throw IllegalStateException("Bundled asset '$name' is missing: classpath resource $resource")
            return stream.use { Rio.parse(it, "", RDFFormat.TURTLE) }
        }
    }

    private const val BASE = "archi/linked/assets"

    val UML_SHAPES = Asset("uml-shapes", "$BASE/uml-shapes.ttl")
    val CORE_SHAPES = Asset("core-shapes", "$BASE/core-shapes.ttl")
    val UML_ONTOLOGY = Asset("uml-ontology", "$BASE/uml-ontology.ttl")
    val CORE_ONTOLOGY = Asset("core-ontology", "$BASE/core-ontology.ttl")

    /** The shapes the UML validate command checks by default. */
    val UML_DEFAULT_SHAPES: List<Asset> = listOf(UML_SHAPES, CORE_SHAPES)
}
