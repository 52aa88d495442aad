/*
 * validate: convert's output against the bundled shapes, violations, shape selection and errors.
 */
package archi.linked.converter.plantuml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Tests the validate command end to end. Every test runs convert on a PlantUML class fixture in
 * its own temporary directory, deletes chosen N-Triples lines to break specific shapes, then
 * checks exit codes and output. Exit code 0 means no violations, 1 means violations listed on
 * stdout, and 2 means an error message on stderr.
 */
class ValidateCommandTest {
    @TempDir lateinit var dir: File

    private fun converted(): File {
        val out = dir.resolve("shop.nt")
        // Convert must exit 0 here, so that a later validate failure points at validate and not at
        // a broken fixture.
        assertEquals(0, runCli("convert", "--base-iri", BASE, "-o", out.path, dir.write("classes.puml", CLASSES).path).code)
        return out
    }

    @Test
    fun `convert output validates clean, a missing label fails naming the element and NamedElementShape`() {
        val clean = converted()
        val ok = runCli("validate", clean.path)
        assertEquals(0, ok.code, ok.out + ok.err)
        val customer = la("shop/element/Customer").stringValue()
        val broken = dir.resolve("broken.nt").apply {
            // N-Triples puts one triple per line with the subject first, so this drops only
            // Customer's prefLabel triples and leaves every other element intact.
            writeText(clean.readLines().filterNot { it.startsWith("<$customer>") && "prefLabel" in it }.joinToString("\n"))
        }
        val result = runCli("validate", broken.path)
        assertEquals(1, result.code)
        assertTrue(result.out.contains("focus=$customer shape=https://meta.linked.archi/uml/shapes#NamedElementShape"), result.out)
    }

    @Test
    fun `--shapes selects one shape by alias, every set by all, or a file`() {
        val clean = converted()
        val order = la("shop/element/Order").stringValue()
        // Order loses its label and its model: a label shape and a core shape are both broken.
        val broken = dir.resolve("broken.nt").apply {
            // Dropping both the label and inModel breaks one label shape and one core shape, which
            // is why all reports exactly 2 violations below.
            writeText(clean.readLines().filterNot { it.startsWith("<$order>") && ("prefLabel" in it || "inModel" in it) }.joinToString("\n"))
        }
        val labels = runCli("validate", "--shapes", "labels", broken.path)
        assertEquals(1, labels.code)
        assertTrue(labels.out.contains("NamedElementShape"), labels.out)
        // The labels alias must not pull in any core shape.
        assertFalse(labels.out.contains("core/shapes#"), labels.out)
        val all = runCli("validate", "--shapes", "all", broken.path)
        assertTrue(all.out.contains("2 violation(s)"), all.out)

        val shapeFile = dir.write("mine.ttl", """
            @prefix sh: <http://www.w3.org/ns/shacl#> .
            <urn:s> a sh:NodeShape ; sh:targetNode <$order> ; sh:property [ sh:path <urn:p> ; sh:minCount 1 ] .
        """)
        // The custom shape requires urn:p on Order, which convert's output lacks, so even the
        // clean file fails.
        val own = runCli("validate", "--shapes", shapeFile.path, clean.path)
        assertEquals(1, own.code)
        assertTrue(own.out.contains("shape=urn:s"), own.out)
    }

    @Test
    fun `an unreadable file or unknown shape gives an error, not a stack trace`() {
        // The three cases are a nonexistent file, malformed Turtle, and an unknown shape alias.
        for (args in listOf(arrayOf(dir.resolve("missing.ttl").path), arrayOf(dir.write("x.ttl", "not turtle <").path),
            arrayOf("--shapes", "nope", converted().path))) {
            val result = runCli("validate", *args)
            assertEquals(2, result.code)
            // A printed Java stack frame starts with a tab and "at ", so its absence shows no
            // stack trace reached stderr.
            assertTrue(result.err.startsWith("[ERROR] Validation failed:") && "\tat " !in result.err, result.err)
        }
    }
}
