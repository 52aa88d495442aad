/*
 * Reads a YAML diagram index and selects the inputs it lists in the kept lifecycle states. Entry
 * files are relative to --diagrams-root, else to the index's folder. Without an index every input
 * is selected. The form:
 *
 *   diagrams:
 *     - file: views/order.puml
 *       modelId: shop
 *       viewId: order-flow
 *       title: Order flow
 *       state: publish
 *       formerViewIds: [order]
 *       prefixes: { ex: "https://example.org/onto#" }
 *       elements: [{ subject: Order, predicate: "ex:owner", value: "Team Blue" }]
 *       view: [{ predicate: "ex:reviewedBy", target: "ex:Board" }]
 *       model: [{ predicate: "ex:domain", value: "Sales" }]
 *
 * An assertion with `value:` writes a literal, one with `target:` a link (`direction:` Forward,
 * Backward or Both).
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertion
import org.yaml.snakeyaml.Yaml
import java.io.File

object DiagramsIndex {

    /** The inputs of one run: which are included, and what the index says of each. */
    class Selection(
        val isIndexed: Boolean,
        private val entries: Map<File, ModelMetadata>,
        private val kept: Set<LifecycleState>,
    ) {
        /** Index entries held back by their state. */
        val withheld: List<ModelMetadata> = entries.values.filter { it.state != null && it.state !in kept }

        fun includes(input: File): Boolean =
            !isIndexed || metadataFor(input)?.let { it.state == null || it.state in kept } == true

        fun metadataFor(input: File): ModelMetadata? = entries[input.canonicalFile]

        /** The index path of an indexed input; otherwise its file name, as render writes it flat. */
        fun pathOf(input: File): String = metadataFor(input)?.fileName ?: input.name
    }

    fun select(indexFile: File?, diagramsRoot: File?, keptStates: Set<LifecycleState>): Selection {
        indexFile ?: return Selection(false, emptyMap(), keptStates)
        require(indexFile.isFile) { "Diagram index not found: ${indexFile.absolutePath}" }
        val root = diagramsRoot ?: indexFile.absoluteFile.parentFile
        val yaml = indexFile.reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
        val list = yaml?.get("diagrams") as? List<*>
            ?: throw IllegalArgumentException("${indexFile.name}: expected a 'diagrams:' list")
        val entries = list.mapIndexed { i, node ->
            val entry = node as? Map<*, *>
                ?: throw IllegalArgumentException("${indexFile.name}: entry ${i + 1} is not a map")
            val meta = metadata(entry, "${indexFile.name} entry ${i + 1}")
            File(root, meta.fileName).canonicalFile to meta
        }.toMap()
        return Selection(true, entries, keptStates)
    }

    private fun metadata(entry: Map<*, *>, where: String): ModelMetadata {
        fun text(key: String) = entry[key]?.toString()
        fun texts(key: String) = (entry[key] as? List<*>).orEmpty().map { it.toString() }
        val file = text("file") ?: throw IllegalArgumentException("$where: no 'file:'")
        val origin = "$where ($file)"
        return ModelMetadata(
            fileName = file,
            modelId = text("modelId"),
            viewId = text("viewId"),
            title = text("title"),
            modelTitle = text("modelTitle"),
            state = text("state")?.let(LifecycleState::parse),
            modelArchitectureState = text("architectureState")?.let { ArchitectureState.parse(it) { origin } },
            successor = text("successor"),
            formerFileNames = texts("formerFileNames"),
            formerModelIds = texts("formerModelIds"),
            formerViewIds = texts("formerViewIds"),
            prefixes = (entry["prefixes"] as? Map<*, *>).orEmpty().entries
                .associate { (k, v) -> k.toString() to v.toString() },
            elementAssertions = assertions(entry["elements"], null, origin),
            viewAssertions = assertions(entry["view"], "view", origin),
            modelAssertions = assertions(entry["model"], "model", origin),
        )
    }

    private fun assertions(node: Any?, subject: String?, origin: String): List<ExtensionAssertion> =
        (node as? List<*>).orEmpty().map { item ->
            val a = item as? Map<*, *> ?: throw IllegalArgumentException("$origin: an assertion is not a map")
            fun field(key: String) = a[key]?.toString()
            val value = field("value")
            ExtensionAssertion.of(
                subject = subject ?: field("subject") ?: throw IllegalArgumentException("$origin: an assertion has no 'subject:'"),
                predicate = field("predicate") ?: throw IllegalArgumentException("$origin: an assertion has no 'predicate:'"),
                value = value ?: field("target") ?: throw IllegalArgumentException("$origin: an assertion has no 'value:' or 'target:'"),
                reciprocity = field("direction"),
                isLiteral = value != null,
                where = origin,
            )
        }
}
