/*
 * Reads an optional YAML table that maps source keywords and relationship kinds to other class
 * and predicate IRIs. Values may be full IRIs or `prefix:local` names using the table's own
 * `prefixes:`. Example:
 *
 *   prefixes: { ex: "https://example.org/onto#" }
 *   elements: { class: "ex:Type" }
 *   relationships:
 *     Association: { class: "ex:Link", predicate: "ex:linksTo", qualifiedPredicate: "ex:hasLink" }
 */
package archi.linked.converter.core

import org.yaml.snakeyaml.Yaml
import java.io.File

class TypeMapping(
    /** Prefixes the table declares, also bound in the output. */
    val prefixes: Map<String, String> = emptyMap(),
    private val elements: Map<String, String> = emptyMap(),
    private val relationships: Map<String, Map<String, String>> = emptyMap(),
) {
    fun elementClassIriOrNull(keyword: String): String? = elements[keyword]?.let(::expand)
    fun relationshipClassIriOrNull(kind: String): String? = relationship(kind, "class")
    fun predicateIri(kind: String): String? = relationship(kind, "predicate")
    fun qualifiedPredicateIri(kind: String): String? = relationship(kind, "qualifiedPredicate")

    private fun relationship(kind: String, key: String): String? = relationships[kind]?.get(key)?.let(::expand)

    private fun expand(value: String): String {
        val prefix = value.substringBefore(':', "")
        return prefixes[prefix]?.let { it + value.substringAfter(':') } ?: value
    }

    companion object {
        /** The table in [file], or an empty one (every default applies) when [file] is null. */
        fun loadOrEmpty(file: File?): TypeMapping {
            file ?: return TypeMapping()
            require(file.isFile) { "Type mapping file not found: ${file.absolutePath}" }
            val root = file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *> ?: emptyMap<Any, Any>()
            return TypeMapping(
                strings(root["prefixes"]),
                strings(root["elements"]),
                (root["relationships"] as? Map<*, *>).orEmpty()
                    .entries.associate { (k, v) -> k.toString() to strings(v) },
            )
        }

        private fun strings(node: Any?): Map<String, String> =
            (node as? Map<*, *>).orEmpty().entries.associate { (k, v) -> k.toString() to v.toString() }
    }
}
