/*
 * The diagram index with convert and render: selection by lifecycle state, the identity lock,
 * agreement of index and in-file ids, and alias triples for former ids.
 */
package archi.linked.converter.plantuml

import org.eclipse.rdf4j.model.util.Values.iri
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Every test writes an index.yaml and the three input files it names into one temporary directory,
 * so the identity lock written next to them carries over between the convert runs within a test.
 */
class DiagramsIndexTest {
    @TempDir lateinit var dir: File

    /**
     * Three entries of model shop: order, whose view id and state the tests vary and whose former
     * view id is order; draft, always in the draft state; and seq, whose state can be varied.
     */
    private fun index(orderViewId: String = "classes", orderState: String = "publish", seqState: String = "in-review") =
        dir.write("index.yaml", """
            diagrams:
              - file: views/order.puml
                modelId: shop
                viewId: $orderViewId
                state: $orderState
                formerViewIds: [order]
              - file: views/draft.puml
                modelId: shop
                viewId: draft
                state: draft
              - file: views/seq.puml
                modelId: shop
                viewId: checkout
                state: $seqState
        """)

    /**
     * order.puml is rewritten so its in-file la-view agrees with the index entry; draft.puml has
     * no annotations, so its identity comes from the index alone.
     */
    private fun inputs(orderViewId: String = "classes"): Array<String> {
        dir.write("views/order.puml", CLASSES.replace("la-view:classes", "la-view:$orderViewId"))
        dir.write("views/draft.puml", "@startuml\ntitle Draft\nclass Sketch\n@enduml")
        dir.write("views/seq.puml", SEQUENCE)
        return arrayOf("views/order.puml", "views/draft.puml", "views/seq.puml").map { dir.resolve(it).path }.toTypedArray()
    }

    /** Converts with the index last written by [index]. */
    private fun convert(vararg args: String) =
        runCli("convert", "--base-iri", BASE, "--diagrams-index", dir.resolve("index.yaml").path, "-o", dir.resolve("out.trig").path, *args)

    @Test
    fun `excluded states are neither converted nor rendered, and former view ids give aliases`() {
        val files = inputs()
        val index = index()
        // Excluding draft drops Sketch from the graph while the publish and in-review entries are
        // converted.
        val result = convert("--exclude-states", "draft", *files)
        assertEquals(0, result.code, result.err)
        val m = readRdf(dir.resolve("out.trig"))
        assertTrue(m.contains(la("shop/element/Order"), null, null))
        assertTrue(m.contains(la("shop/view/checkout"), null, null))
        assertFalse(m.contains(la("shop/element/Sketch"), null, null))
        // The former view id order gives both owl:sameAs and dcterms:replaces from the current
        // view IRI to the former one.
        for (p in listOf(OWL.SAMEAS, DCTERMS.REPLACES)) assertTrue(m.contains(la("shop/view/classes"), p, la("shop/view/order")))

        val svg = dir.resolve("svg")
        // render honours the same exclusion: no SVG for the draft entry, while the order view is
        // written under both its current id and its former id.
        assertEquals(0, runCli("render", "--diagrams-index", index.path, "--exclude-states", "draft", "-o", svg.path, *files).code)
        assertEquals(setOf("classes.svg", "order.svg", "checkout.svg"), svg.resolve("views").list()!!.toSet())

        // The list covers all five states here, and such a list exits 2 instead of converting
        // nothing.
        val all = convert("--exclude-states", "draft,in-review,publish,deprecated,archived", *files)
        assertEquals(2, all.code)
        assertTrue(all.err.contains("names every state"), all.err)
    }

    @Test
    fun `a changed view id or an illegal state change fails until allowed, and the lock records the new values`() {
        index()
        // The first successful run records each entry's identity in identity-lock.yaml, which the
        // later runs compare against.
        assertEquals(0, convert(*inputs()).code)
        val lock = dir.resolve("identity-lock.yaml")
        assertTrue(lock.readText().contains("viewId: classes"))

        index(orderViewId = "order-flow")
        // order-flow differs from the locked classes, so the run fails until
        // --allow-identity-change, after which the lock holds the new view id.
        val changed = convert(*inputs("order-flow"))
        assertEquals(2, changed.code)
        assertTrue(changed.err.contains("view id changed from 'classes'"), changed.err)
        val allowed = convert("--allow-identity-change", *inputs("order-flow"))
        assertEquals(0, allowed.code, allowed.err)
        assertTrue(lock.readText().contains("viewId: order-flow"))

        // A withheld entry is checked too: publish cannot go back to draft.
        index(orderViewId = "order-flow", orderState = "draft")
        // draft stays excluded, so the order entry is not converted, yet its move from the locked
        // publish to draft is still checked and refused until --allow-state-change.
        val args = arrayOf("--exclude-states", "draft", *inputs("order-flow"))
        val illegal = convert(*args)
        assertEquals(2, illegal.code)
        assertTrue(illegal.err.contains("'publish' (identity-lock.yaml) cannot move to 'draft'"), illegal.err)
        assertEquals(0, convert("--allow-state-change", *args).code)
        assertTrue(lock.readText().contains("state: draft"))
    }

    @Test
    fun `an in-file id that disagrees with the index is an error naming both`() {
        index()
        val files = inputs()
        // seq.puml is overwritten after inputs(), so its in-file model id 'other' disagrees with
        // the index's 'shop', and the message has to quote both.
        dir.write("views/seq.puml", SEQUENCE.replace("la-model:shop", "la-model:other"))
        val result = convert(*files)
        assertEquals(2, result.code)
        assertTrue(result.err.contains("'other'") && result.err.contains("'shop'"), result.err)
    }
}
