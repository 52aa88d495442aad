/*
 * Adapts the shared validate command to PlantUML output by supplying data through overrides of
 * BaseValidateCommand. It names the converter and picks the UML default shapes plus the UML and
 * core ontologies as defaults. It also offers two ways to rewrite user shape selections: the "all"
 * token expands to every default shape name, and the alias map points two label names at
 * NamedElementShape.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets
import picocli.CommandLine

/**
 * The PlantUML `validate` command: validates against the published UML
 * shapes, with the UML and core ontologies.
 */
@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate PlantUML Linked.Archi RDF against the published UML and core SHACL shapes."],
)
class ValidateCommand : BaseValidateCommand() {

    override val converterId: String = "plantuml"

    /**
     * This same list also feeds the "all" expansion, so both stay in step.
     */
    override fun defaultShapeAssets(): List<PublishedAssets.Asset> =
        PublishedAssets.UML_DEFAULT_SHAPES

    override fun defaultOntologyAssets(): List<PublishedAssets.Asset> =
        listOf(
            PublishedAssets.UML_ONTOLOGY,
            PublishedAssets.CORE_ONTOLOGY,
        )

    // Expand the shorthand shape tokens into the published shape names.
    // Only "all" is a token; any other value passes through unchanged.
    // Duplicates are dropped.
    override fun expandShapeAliases(tokens: List<String>): List<String> =
        tokens.flatMap { token ->
            if (token == "all") PublishedAssets.UML_DEFAULT_SHAPES.map { it.name }
            else listOf(token)
        }.distinct()

    // "labels" and "element-labels" are both aliases for the UML
    // NamedElementShape.
    override fun shapeAliases(): Map<String, List<String>> {
        // Unlike expandShapeAliases, which yields asset names, this yields a full shape IRI. Both
        // keys share the one list.
        val named = listOf("${UML_SHAPES_NS}NamedElementShape")
        return mapOf("element-labels" to named, "labels" to named)
    }

    /**
     * Private, so the shapes namespace is visible only to this command.
     */
    private companion object {
        // Namespace of the published UML SHACL shapes.
        const val UML_SHAPES_NS = "https://meta.linked.archi/uml/shapes#"
    }
}
