/*
 * Mints every IRI of one model under `<base><notation>/<modelId>/`: the model, its named graphs,
 * elements, relationships, views, and the nodes and links drawn in a view. Element IRIs are
 * `…/element/<id>`, the form the render command links SVG shapes to.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

class IriMinting(
    private val vf: ValueFactory,
    baseIri: String,
    notation: String,
    val modelId: String,
) {
    private val base = UriUtil.normalizeBase(baseIri)
    private val modelPath = UriUtil.join(base, "$notation/$modelId")

    fun modelIri(): IRI = vf.createIRI(modelPath)

    /** The model IRI of the form without the notation segment, `<base>model/<modelId>`. */
    fun legacyModelIri(): IRI = vf.createIRI(UriUtil.join(base, "model/$modelId"))

    fun semanticGraphIri(): IRI = graph("semantic")
    fun modelGraphIri(): IRI = graph("model")
    fun viewsGraphIri(): IRI = graph("views")
    fun provenanceGraphIri(): IRI = graph("provenance")

    fun elementIri(id: String): IRI = vf.createIRI("$modelPath/element/$id")
    fun relationshipIri(id: String): IRI = vf.createIRI("$modelPath/relationship/$id")
    fun viewIri(id: String): IRI = vf.createIRI("$modelPath/view/$id")
    fun folderIri(kind: String): IRI = vf.createIRI("$modelPath/folder/$kind")

    /** The node drawing element [elementId] in [viewIri]. */
    fun nodeIri(viewIri: IRI, elementId: String): IRI = vf.createIRI("${viewIri.stringValue()}/node/$elementId")

    /** The link drawing relationship [relationshipId] in [viewIri]. */
    fun linkIri(viewIri: IRI, relationshipId: String): IRI = vf.createIRI("${viewIri.stringValue()}/link/$relationshipId")

    private fun graph(name: String): IRI = vf.createIRI("$modelPath/graph/$name")
}
