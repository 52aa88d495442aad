/*
 * render: SVG files with links to the IRIs convert writes, layout engines, and files that cannot
 * be drawn.
 */
package archi.linked.converter.plantuml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Each test renders SVG into a fresh temporary directory by running the render command in a child
 * JVM.
 */
class RenderCommandTest {
    @TempDir lateinit var dir: File

    /**
     * Looks in each PATH directory for an executable file named dot.
     */
    private fun graphvizInstalled() =
        System.getenv("PATH").split(File.pathSeparator).any { File(it, "dot").canExecute() }

    /**
     * Three diagrams of different kinds; components.puml has no la-model or la-view lines, unlike
     * the other two.
     */
    private fun inputs() = listOf(
        dir.write("classes.puml", CLASSES),
        dir.write("components.puml", "@startuml\ntitle Parts\ncomponent Billing\ncomponent Ledger\nBilling --> Ledger\n@enduml"),
        dir.write("seq.puml", SEQUENCE),
    ).map { it.path }.toTypedArray()

    @Test
    fun `smetana draws every diagram, with class boxes linked to the IRIs convert writes`() {
        val files = inputs()
        val svg = dir.resolve("svg")
        // smetana is selected explicitly, and no external Graphviz is needed for this test.
        val result = runCli("render", "--layout", "smetana", "--base-iri", BASE, "-o", svg.path, *files)
        assertEquals(0, result.code, result.err)
        val classes = svg.resolve("classes.svg").readText()
        assertTrue(classes.contains("<svg"))
        assertTrue(classes.contains("Customer") && svg.resolve("components.svg").readText().contains("Ledger"))
        // seq.puml is written as checkout.svg, after its la-view id, so SVG names follow the view
        // id where one is declared.
        assertTrue(svg.resolve("checkout.svg").readText().contains("checkout"))

        val rdf = dir.resolve("shop.nt")
        // Only classes.puml is converted, to check that the link target in the SVG is an IRI that
        // convert actually writes.
        assertEquals(0, runCli("convert", "--base-iri", BASE, "-o", rdf.path, files[0]).code)
        val order = la("shop/element/Order")
        assertTrue(readRdf(rdf).contains(order, null, null))
        assertTrue(classes.contains("href=\"$order\""), classes)
    }

    @Test
    fun `dot draws with Graphviz installed`() {
        // assumeTrue skips the test rather than failing it when dot is absent; the layout is given
        // as DOT in upper case.
        assumeTrue(graphvizInstalled(), "Graphviz dot is not installed")
        val svg = dir.resolve("svg")
        assertEquals(0, runCli("render", "--layout", "DOT", "-o", svg.path, *inputs()).code)
        assertTrue(svg.resolve("classes.svg").readText().contains("Order"))
    }

    @Test
    fun `a file that cannot be drawn is skipped with exit 1, the others still drawn`() {
        val broken = dir.write("broken.puml", "@startuml\nclass A {\nA -->> \n@enduml").path
        val svg = dir.resolve("svg")
        val result = runCli("render", "-o", svg.path, broken, *inputs())
        // Exit 1, unlike the usage-error code 2, marks a run that drew some files and skipped
        // others.
        assertEquals(1, result.code)
        assertTrue(result.err.contains("Skipped broken.puml"), result.err)
        // Only the three good diagrams appear; the broken file leaves no SVG behind.
        assertEquals(setOf("classes.svg", "components.svg", "checkout.svg"), svg.list()!!.toSet())
    }

    @Test
    fun `a missing input keeps the SVG an earlier run drew for it`() {
        val input = dir.write("parts.puml", "@startuml\ncomponent A\n@enduml")
        val svg = dir.resolve("svg")
        assertEquals(0, runCli("render", "-o", svg.path, input.path).code)
        input.delete()
        // The second run fails with exit 1 for the deleted input but leaves the SVG from the first
        // run in place.
        assertEquals(1, runCli("render", "-o", svg.path, input.path).code)
        assertTrue(svg.resolve("parts.svg").readText().contains("<svg"))
    }
}
