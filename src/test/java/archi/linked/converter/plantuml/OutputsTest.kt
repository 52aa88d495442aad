/*
 * convert's -o specs: several outputs from one run, formats by extension or by name, and profiles.
 */
package archi.linked.converter.plantuml

import org.eclipse.rdf4j.model.util.Values.iri
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.rio.RDFFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Checks -o specs of the form path, path:FORMAT or path:FORMAT:profile, and that all outputs come
 * from one conversion.
 */
class OutputsTest {
    @TempDir lateinit var dir: File

    /**
     * A view node type and the view type; the two profiles are told apart by which of them
     * survives.
     */
    private val node = iri("https://meta.linked.archi/core-vis#Node")
    private val view = iri("https://meta.linked.archi/core#View")

    @Test
    fun `one run writes every output in its format, filtered by its profile`() {
        val input = dir.write("classes.puml", CLASSES)
        // d.out has no RDF extension, so its spec must name the format; the JSON-LD output adds a
        // profile to its own format.
        val (ttl, trig, jsonld, nt) = listOf("a.ttl", "b.trig", "c.jsonld", "d.out").map(dir::resolve)
        val result = runCli("convert", "--base-iri", BASE, "-o", ttl.path, "-o", trig.path,
            "-o", "${jsonld.path}:JSONLD:no-views", "-o", "${nt.path}:NTRIPLES:no-diagrams", input.path)
        assertEquals(0, result.code, result.err)
        // Stderr lists each output written, with the profile in brackets after the file name.
        assertTrue(result.err.contains("c.jsonld [no-views]"), result.err)

        val full = readRdf(trig)
        assertTrue(full.contexts().contains(la("shop/graph/semantic")))
        val flat = readRdf(ttl)
        // Turtle has no named graphs, so every statement reads back in the default context; equal
        // sizes show that flattening lost no statement from the TriG output.
        assertEquals(setOf(null), flat.contexts())
        assertEquals(full.size, flat.size)
        assertTrue(flat.contains(null, RDF.TYPE, node))

        // no-views drops the view nodes but keeps the View resource itself and the elements.
        val noViews = readRdf(jsonld)
        assertFalse(noViews.contains(null, RDF.TYPE, node))
        assertTrue(noViews.contains(la("shop/view/classes"), RDF.TYPE, view))
        assertTrue(noViews.contains(la("shop/element/Order"), null, null))

        // no-diagrams goes further: no View resource and no statement pointing at one, while
        // elements remain.
        val noDiagrams = readRdf(nt, RDFFormat.NTRIPLES)
        assertFalse(noDiagrams.contains(null, RDF.TYPE, view))
        assertFalse(noDiagrams.contains(null, null, la("shop/view/classes")))
        assertTrue(noDiagrams.contains(la("shop/element/Order"), null, null))
    }

    @Test
    fun `an unknown format or profile fails before anything is written`() {
        val input = dir.write("classes.puml", CLASSES)
        // A bad format and a bad profile each exit 2, and ok.ttl, which has a valid spec, must not
        // exist, so specs are checked before any output is written.
        for (spec in listOf("x.ttl:FOO", "x.ttl:TURTLE:bogus")) {
            val ok = dir.resolve("ok.ttl")
            val result = runCli("convert", "--base-iri", BASE, "-o", ok.path, "-o", dir.resolve(spec).path, input.path)
            assertEquals(2, result.code)
            assertTrue(result.err.contains("Unknown"), result.err)
            assertFalse(ok.exists())
        }
    }

    @Test
    fun `--format names the format of outputs whose extension says none, else Turtle`() {
        val input = dir.write("classes.puml", CLASSES)
        assertEquals(0, runCli("convert", "--base-iri", BASE, "--format", "NQUADS", "-o", dir.resolve("m.out").path, input.path).code)
        // N-Quads writes the graph IRI before the closing dot, which is what the text check
        // matches.
        assertTrue(dir.resolve("m.out").readText().contains("<${la("shop/graph/semantic")}> ."))
        // Without --format a file with no known extension falls back to Turtle, named on stderr,
        // and parses as Turtle.
        val fallback = runCli("convert", "--base-iri", BASE, "-o", dir.resolve("n.out").path, input.path)
        assertTrue(fallback.err.contains("TURTLE"), fallback.err)
        readRdf(dir.resolve("n.out"), RDFFormat.TURTLE)
    }
}
