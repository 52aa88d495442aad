/*
 * convert: diagrams to RDF through the real command, its identity and title rules, type mapping and
 * the checks made when several files of one model are merged.
 */
package archi.linked.converter.plantuml

import org.eclipse.rdf4j.model.util.Values.iri
import org.eclipse.rdf4j.model.util.Values.literal
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Each test writes inputs into a fresh temporary directory, runs convert in a child JVM through
 * runCli and parses the written file back with readRdf.
 */
class ConvertCommandTest {
    @TempDir lateinit var dir: File

    /**
     * Namespaces of the UML ontology and the core vocabulary; expected IRIs are built by appending
     * a local name, such as uml + "Class".
     */
    private val uml = "https://meta.linked.archi/uml/onto#"
    private val arch = "https://meta.linked.archi/core#"

    /**
     * Fixing --base-iri to BASE is what makes the la() paths below match the IRIs convert mints.
     */
    private fun convert(vararg args: String) = runCli("convert", "--base-iri", BASE, *args)

    @Test
    fun `class and component diagrams of one model become one graph with elements, relationships and views`() {
        // Both files declare la-model:shop, so the two diagrams merge into one model whose
        // elements all sit under shop/element/.
        val classes = dir.write("classes.puml", CLASSES)
        val components = dir.write("components.puml", """
            '!la-model:shop
            '!la-view:components
            @startuml
            title Shop components
            component [Web Shop] as web
            component Billing
            web --> Billing : calls
            @enduml
        """)
        val out = dir.resolve("shop.trig")
        val result = convert("-o", out.path, classes.path, components.path)
        assertEquals(0, result.code, result.err)

        val m = readRdf(out)
        val order = la("shop/element/Order")
        // The component is declared as [Web Shop] as web, so the alias becomes the IRI and the
        // dcterms:identifier, and the bracketed name becomes the label.
        val web = la("shop/element/web")
        // The four-argument contains also checks the named graph: element types must land in
        // shop/graph/semantic.
        assertTrue(m.contains(order, RDF.TYPE, iri(uml + "Class"), la("shop/graph/semantic")))
        assertTrue(m.contains(web, RDF.TYPE, iri(uml + "Component")))
        assertTrue(m.contains(web, SKOS.PREF_LABEL, literal("Web Shop", "en")))
        assertTrue(m.contains(web, DCTERMS.IDENTIFIER, literal("web")))
        // A relationship IRI joins source id, target id and label with double underscores:
        // Customer, Order and places give Customer__Order__places.
        val places = la("shop/relationship/Customer__Order__places")
        assertTrue(m.contains(places, iri(arch + "source"), la("shop/element/Customer")))
        assertTrue(m.contains(places, SKOS.PREF_LABEL, literal("places", "en")))
        // Besides the relationship resource, a direct associatedWith triple links the two classes;
        // the options test shows it can be switched off.
        assertTrue(m.contains(la("shop/element/Customer"), iri(uml + "associatedWith"), order))
        assertTrue(m.contains(la("shop/relationship/web__Billing__calls"), iri(arch + "target"), la("shop/element/Billing")))
        // The object is left open: the relationship only has to carry at least one rdf:reifies
        // statement.
        assertTrue(m.contains(places, iri(RDF.NAMESPACE + "reifies"), null))
        for (view in listOf("classes" to "Shop classes", "components" to "Shop components"))
            assertTrue(m.contains(la("shop/view/${view.first}"), SKOS.PREF_LABEL, literal(view.second, "en")))
        // View nodes are keyed by view id and element id, view/classes/node/Order, and live in the
        // separate shop/graph/views graph.
        assertTrue(m.contains(la("shop/view/classes/node/Order"), null, null, la("shop/graph/views")))
    }

    @Test
    fun `a sequence diagram gives lifelines and messages`() {
        val out = dir.resolve("seq.ttl")
        assertEquals(0, convert("-o", out.path, dir.write("seq.puml", SEQUENCE).path).code)
        val m = readRdf(out)
        // User and Shop give two lifelines; the dashed --> arrow is the one expected to yield a
        // Reply message sort.
        assertEquals(2, m.filter(null, RDF.TYPE, iri(uml + "Lifeline")).size)
        val messages = m.filter(null, RDF.TYPE, iri(uml + "Message")).subjects()
        assertEquals(setOf("checkout", "receipt"), messages.map { m.filter(it, SKOS.PREF_LABEL, null).objects().single().stringValue() }.toSet())
        assertTrue(m.contains(null, iri(uml + "messageSort"), iri(uml + "Reply")))
    }

    @Test
    fun `classes drawn without links relate nothing`() {
        val out = dir.resolve("plain.nt")
        assertEquals(0, convert("-o", out.path, dir.write("plain.puml", "@startuml\nclass A\nclass B\nclass C\nclass D\n@enduml").path).code)
        // Four classes and no arrows must produce no QualifiedRelationship at all, so
        // relationships come only from drawn links.
        assertTrue(readRdf(out).filter(null, RDF.TYPE, iri(arch + "QualifiedRelationship")).isEmpty())
    }

    @Test
    fun `a syntax error, a missing id under --require-id and a missing title under --require-title fail naming the file`() {
        // The unclosed brace and the dangling arrow make PlantUML reject the file; exit 2 and
        // b.ttl not existing show that a failing input writes no output.
        val broken = dir.write("broken.puml", "@startuml\nclass A {\nA -->> \n@enduml")
        val syntax = convert("-o", dir.resolve("b.ttl").path, broken.path)
        assertEquals(2, syntax.code)
        assertTrue(syntax.err.contains("broken.puml: PlantUML syntax error"), syntax.err)
        assertFalse(dir.resolve("b.ttl").exists())

        // untitled.puml has neither a la-model line nor a title, so one file covers three rules.
        val untitled = dir.write("untitled.puml", "@startuml\nclass A\n@enduml")
        val noId = convert("--require-id", "-o", dir.resolve("c.ttl").path, untitled.path)
        assertEquals(2, noId.code)
        assertTrue(noId.err.contains("untitled.puml: no model id declared"), noId.err)
        // Without --require-id the model id is taken from the file name, so the element becomes
        // untitled/element/A.
        val derived = convert("-o", dir.resolve("d.ttl").path, untitled.path)
        assertEquals(0, derived.code)
        assertTrue(readRdf(dir.resolve("d.ttl")).contains(la("untitled/element/A"), null, null))
        val noTitle = convert("--require-title", "-o", dir.resolve("e.ttl").path, untitled.path)
        assertEquals(2, noTitle.code)
        assertTrue(noTitle.err.contains("untitled.puml: neither the diagram index nor the diagram declares a title"), noTitle.err)
    }

    @Test
    fun `the same id labelled differently keeps the most common label, typed differently stops the run`() {
        // Each file gets its own view id and title; only the declaration differs.
        fun file(name: String, decl: String) = dir.write("$name.puml", "'!la-model:m\n'!la-view:$name\n@startuml\ntitle $name\n$decl\n@enduml").path
        val a = file("a", "class \"Order Entity\" as Order")
        val b = file("b", "class Order")
        val c = file("c", "class \"Order Entity\" as Order")
        val out = dir.resolve("m.ttl")
        // b, labelled plain Order, comes first, yet a and c both say Order Entity; two against one
        // keeps Order Entity, reported on stderr while the run still exits 0.
        val variance = convert("-o", out.path, b, a, c)
        assertEquals(0, variance.code, variance.err)
        assertTrue(variance.err.contains("kept 'Order Entity'"), variance.err)
        assertEquals(setOf(literal("Order Entity", "en")), readRdf(out).filter(la("m/element/Order"), SKOS.PREF_LABEL, null).objects())

        // The same id Order as a class in a and an interface in d is a type collision and exits 2
        // instead of picking one.
        val collision = convert("-o", dir.resolve("x.ttl").path, a, file("d", "interface Order"))
        assertEquals(2, collision.code)
        assertTrue(collision.err.contains("collision"), collision.err)
    }

    @Test
    fun `options drop direct triples and views, map types and record provenance`() {
        val input = dir.write("classes.puml", CLASSES)
        // The mapping replaces uml:Class with ex:Thing for class elements and gives Association
        // relationships the class ex:Link and the predicate ex:linksTo.
        val mapping = dir.write("map.yaml", """
            prefixes: { ex: "https://example.org/onto#" }
            elements: { class: "ex:Thing" }
            relationships:
              Association: { class: "ex:Link", predicate: "ex:linksTo" }
        """)
        val out = dir.resolve("o.trig")
        val result = convert("--no-emit-direct-rel-triples", "--no-include-views", "--type-mapping", mapping.path,
            "--label-language", "de", "--prov-timestamp", "2024-01-01T00:00:00Z", "-o", out.path, input.path)
        // Each option is checked by one assertion: the mapped type replaces the UML type, linksTo
        // is absent because direct triples are dropped, labels use de, the views graph is empty,
        // and the fixed timestamp appears as an xsd:dateTime in a non-empty provenance graph.
        assertEquals(0, result.code, result.err)
        val m = readRdf(out)
        val order = la("shop/element/Order")
        assertTrue(m.contains(order, RDF.TYPE, iri("https://example.org/onto#Thing")))
        assertFalse(m.contains(order, RDF.TYPE, iri(uml + "Class")))
        assertTrue(m.contains(la("shop/relationship/Customer__Order__places"), RDF.TYPE, iri("https://example.org/onto#Link")))
        assertFalse(m.contains(null, iri("https://example.org/onto#linksTo"), null))
        assertTrue(m.contains(order, SKOS.PREF_LABEL, literal("Order", "de")))
        assertTrue(m.filter(null, null, null, la("shop/graph/views")).isEmpty())
        assertTrue(m.contains(null, null, literal("2024-01-01T00:00:00Z", XSD.DATETIME)))
        assertNotEquals(0, m.filter(null, null, null, la("shop/graph/provenance")).size)
    }
}
