/*
 * convert --emit-extension-data: in-file and index annotations become triples, problems are
 * reported and the file still converts; the architecture state annotation.
 */
package archi.linked.converter.plantuml

import org.eclipse.rdf4j.model.util.Values.iri
import org.eclipse.rdf4j.model.util.Values.literal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * One fixture file exercises every annotation kind; each test converts it with different flags and
 * inspects only the triples in the ex namespace.
 */
class ExtensionDataTest {
    @TempDir lateinit var dir: File

    private val ex = "https://example.org/onto#"

    /**
     * The file holds one valid annotation of each kind and one per problem: an unknown prefix, an
     * element that does not exist and a name shared by T1 and T2. The index adds a model-level
     * assertion. Exit 0 is required, so these problems are warnings.
     */
    private fun convert(vararg args: String): Pair<CliResult, List<String>> {
        val input = dir.write("ext.puml", """
            '!la-model:ext
            @startuml
            title Extension
            '!la-prefix ex: $ex
            '!la-link Order ex:placedBy Customer Both
            '!la-data Order ex:owner Team Blue
            '!la-data Order nope:thing x
            '!la-data Ghost ex:owner Nobody
            '!la-data Twin ex:owner Someone
            '!la-view-data ex:status reviewed
            '!la-architecture-state Targt
            class Order
            class Customer
            class "Twin" as T1
            class "Twin" as T2
            @enduml
        """)
        val index = dir.write("index.yaml", """
            diagrams:
              - file: ext.puml
                modelId: ext
                prefixes: { ex: "$ex" }
                model: [{ predicate: "ex:domain", value: "Sales" }]
        """)
        val out = dir.resolve("out.nt")
        val result = runCli("convert", "--base-iri", BASE, "--diagrams-index", index.path, "-o", out.path, *args, input.path)
        assertEquals(0, result.code, result.err)
        // Only N-Triples lines that mention the ex namespace are returned, so the standard triples
        // of the conversion do not matter.
        return result to out.readLines().filter { ex in it }
    }

    @Test
    fun `annotations become exactly their triples with the flag and none without`() {
        // With --ns-global-id, the bare target Customer resolves under that namespace while the
        // subject Order becomes its element IRI; Both gives the link in each direction.
        val (result, triples) = convert("--emit-extension-data", "--ns-global-id", "https://example.org/id")
        val order = "<${la("ext/element/Order")}>"
        val customer = "<https://example.org/id/Customer>"
        assertEquals(setOf(
            "$order <${ex}placedBy> $customer .",
            "$customer <${ex}placedBy> $order .",
            "$order <${ex}owner> \"Team Blue\" .",
            "<${la("ext/view/ext")}> <${ex}status> \"reviewed\" .",
            "<${la("ext")}> <${ex}domain> \"Sales\" .",
        ), triples.toSet())
        assertTrue(result.err.contains("ext.puml:7: unknown prefix 'nope'"), result.err)
        assertTrue(result.err.contains("ext.puml:8: no single element 'Ghost'"), result.err)
        assertTrue(result.err.contains("'Twin' matches 2 elements (T1, T2)"), result.err)

        // Without --emit-extension-data none of the annotations may yield a triple.
        assertEquals(emptyList<String>(), convert().second)
    }

    @Test
    fun `an unknown architecture state is reported with the accepted values, a valid one is written`() {
        val (result, _) = convert()
        // Targt is reported with a suggestion and the accepted values, yet the run still exits 0.
        assertTrue(result.err.contains("unknown architecture state 'Targt' (did you mean 'target'?). Accepted: baseline, transition, target"), result.err)
        // The capitalised Target is expected to be accepted, and this second run passes neither
        // the index nor the flag.
        dir.resolve("ext.puml").let { it.writeText(it.readText().replace("Targt", "Target")) }
        val out = dir.resolve("state.ttl")
        assertEquals(0, runCli("convert", "--base-iri", BASE, "-o", out.path, dir.resolve("ext.puml").path).code)
        assertTrue(readRdf(out).contains(la("ext"), iri("https://meta.linked.archi/core#hasArchitectureState"),
            iri("https://meta.linked.archi/core#TargetState")))
    }
}
