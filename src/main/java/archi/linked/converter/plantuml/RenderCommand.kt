/*
 * Provides the render subcommand by plugging PlantUML rendering into BaseRenderCommand. It
 * supplies a notation name, a way to read a file's identity and a step that renders one file.
 * Picocli sets layout from the command line before renderOne is called, and one shared renderer
 * then receives that layout.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.plantuml.svg.LayoutEngine
import archi.linked.converter.plantuml.svg.PumlSvgRenderer
import archi.linked.converter.svg.BaseRenderCommand
import java.io.File
import picocli.CommandLine

/**
 * `render` — render one or more PlantUML sources to SVG via [PumlSvgRenderer].
 */
@CommandLine.Command(name = "render", mixinStandardHelpOptions = true,
    description = ["Render one or more PlantUML files to SVG diagrams."])
class RenderCommand : BaseRenderCommand() {

    @CommandLine.Option(names = ["--layout"], defaultValue = "AUTO", description = [
        "Layout engine for diagram types that need one (class, component, use case, state):",
        "  AUTO    - Graphviz dot when available, else the bundled Smetana engine (default)",
        "  DOT     - require the Graphviz dot binary",
        "  SMETANA - always use the bundled pure-Java engine (no external dependency)"
    ])
    var layout: LayoutEngine = LayoutEngine.AUTO

    override val notation: String = "plantuml"

    private val renderer = PumlSvgRenderer()

    /**
     * Reads the model and view ids declared in the input file itself and returns them as a
     * (modelId, viewId) pair.
     */
    override fun identityDeclaredIn(input: File): Pair<String?, String?> {
        val id = InFileIdentity.read(input)
        return id.modelId to id.viewId
    }

    /**
     * Metadata is not passed to the renderer; only the element base IRI and the chosen layout are.
     */
    override fun renderOne(input: File, output: File, elementBaseIri: String?, metadata: ModelMetadata?) {
        renderer.render(input, output, elementBaseIri, layout)
    }
}
