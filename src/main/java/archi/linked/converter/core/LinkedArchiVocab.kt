/*
 * Names the classes and properties of the Linked.Archi core (arch:) and core-vis (archvis:)
 * vocabularies, plus the few schema.org, RDF and Dublin Core terms the emitters write, as IRIs
 * minted in the namespaces a run was given.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.vocabulary.DCTERMS

/**
 * The terms every emitter writes, minted in [nsCore] and [nsCoreVis].
 */
class LinkedArchiVocab(vf: ValueFactory, nsCore: String, nsCoreVis: String) {
    // Model and its concepts (arch:).
    val model: IRI = vf.createIRI(nsCore, "Model")
    val modelConformsToMetamodel: IRI = vf.createIRI(nsCore, "modelConformsToMetamodel")
    val modelConcept: IRI = vf.createIRI(nsCore, "ModelConcept")
    val element: IRI = vf.createIRI(nsCore, "Element")
    val qualifiedRelationship: IRI = vf.createIRI(nsCore, "QualifiedRelationship")
    val hasQualifiedRelationship: IRI = vf.createIRI(nsCore, "hasQualifiedRelationship")
    val source: IRI = vf.createIRI(nsCore, "source")
    val target: IRI = vf.createIRI(nsCore, "target")
    val inModel: IRI = vf.createIRI(nsCore, "inModel")
    val inView: IRI = vf.createIRI(nsCore, "inView")
    val view: IRI = vf.createIRI(nsCore, "View")
    val viewConformsToViewpoint: IRI = vf.createIRI(nsCore, "viewConformsToViewpoint")
    val folder: IRI = vf.createIRI(nsCore, "Folder")
    val hasFolder: IRI = vf.createIRI(nsCore, "hasFolder")
    val folderMember: IRI = vf.createIRI(nsCore, "folderMember")
    val architectureState: IRI = vf.createIRI(nsCore, "ArchitectureState")
    val hasArchitectureState: IRI = vf.createIRI(nsCore, "hasArchitectureState")
    val lifecycleState: IRI = vf.createIRI(nsCore, "lifecycleState")

    // Diagram contents (archvis:).
    val diagram: IRI = vf.createIRI(nsCoreVis, "Diagram")
    val archNode: IRI = vf.createIRI(nsCoreVis, "Node")
    val link: IRI = vf.createIRI(nsCoreVis, "Link")
    val archVisView: IRI = vf.createIRI(nsCoreVis, "view")
    val archElement: IRI = vf.createIRI(nsCoreVis, "element")
    val archRelationship: IRI = vf.createIRI(nsCoreVis, "relationship")
    val archVisSource: IRI = vf.createIRI(nsCoreVis, "source")
    val archVisTarget: IRI = vf.createIRI(nsCoreVis, "target")

    // Borrowed terms.
    val rdfReifies: IRI = vf.createIRI(RDF_NS, "reifies")
    val dctIsPartOf: IRI = DCTERMS.IS_PART_OF
    val schemaImage: IRI = vf.createIRI(SCHEMA_NS, "image")
    val schemaKeywords: IRI = vf.createIRI(SCHEMA_NS, "keywords")

    companion object {
        const val RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"
        const val SCHEMA_NS = "https://schema.org/"
        const val PROV_NS = "http://www.w3.org/ns/prov#"
    }
}
