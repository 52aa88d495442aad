/*
 * Holds what every notation's emitter writes the same way: namespaces, the model's identity, the
 * standard folders, labels, the architecture state and the provenance graph, plus the check that
 * no two ids are drawn as one shape. resetState starts each model afresh.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Triple
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.OWL
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDFS
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.eclipse.rdf4j.model.vocabulary.XSD
import java.io.File
import java.time.Instant

abstract class BaseLinkedArchiEmitter(protected val notationSlug: String) {

    protected val vf: ValueFactory = SimpleValueFactory.getInstance()

    /** The model being emitted, named in messages. */
    private var modelId: String = ""

    /** The folders every model has. */
    data class Folders(val elements: IRI, val relationships: IRI, val views: IRI)

    /** Starts the emission of model [modelId]. */
    protected fun resetState(modelId: String) {
        this.modelId = modelId
    }

    protected fun registerNamespaces(mb: ModelBuilder, opts: ConversionOptions) {
        mb.setNamespace("arch", opts.nsCore)
            .setNamespace("archvis", opts.nsCoreVis)
            .setNamespace(RDF.NS).setNamespace(RDFS.NS).setNamespace(SKOS.NS).setNamespace(DCTERMS.NS)
            .setNamespace(XSD.NS).setNamespace(OWL.NS).setNamespace(PROV.NS)
            .setNamespace("schema", LinkedArchiVocab.SCHEMA_NS)
        opts.typeMapping.prefixes.forEach { (prefix, ns) -> mb.setNamespace(prefix, ns) }
    }

    /** The model's identifier, and which model each of its graphs belongs to. */
    protected fun emitModelIdentity(mb: ModelBuilder, mint: IriMinting, gModel: IRI, gProv: IRI) {
        val model = mint.modelIri()
        mb.namedGraph(gModel).subject(model).add(DCTERMS.IDENTIFIER, vf.createLiteral(mint.modelId))
        for (graph in listOf(mint.semanticGraphIri(), gModel, mint.viewsGraphIri(), gProv)) {
            mb.namedGraph(gProv).subject(graph).add(DCTERMS.IS_PART_OF, model)
        }
    }

    /** [text] tagged with [language], or plain when no language is given. */
    protected fun labelLiteral(text: String, language: String?): Literal =
        if (language.isNullOrBlank()) vf.createLiteral(text) else vf.createLiteral(text, language)

    /** The elements, relationships and views folders of the model. */
    protected fun emitStandardFolders(mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, mint: IriMinting, modelId: String): Folders {
        fun folder(kind: String, label: String): IRI = mint.folderIri(kind).also {
            mb.namedGraph(gModel).subject(mint.modelIri()).add(vocab.hasFolder, it)
            mb.namedGraph(gModel).subject(it)
                .add(RDF.TYPE, vocab.folder)
                .add(RDFS.LABEL, label)
                .add(DCTERMS.IDENTIFIER, vf.createLiteral("$modelId/$kind"))
        }
        return Folders(folder("elements", "Elements"), folder("relationships", "Relationships"), folder("views", "Views"))
    }

    protected fun emitFolderMember(mb: ModelBuilder, gModel: IRI, vocab: LinkedArchiVocab, folder: IRI, member: IRI) {
        mb.namedGraph(gModel).subject(folder).add(vocab.folderMember, member)
    }

    /** Fails when two different [ids] of view [viewId] would be drawn as the same shape. */
    protected fun requireDrawnOnce(viewId: String, kind: String, ids: List<String>, shapes: ShapeRegistry, shapeOf: (String) -> IRI) {
        for (id in ids) {
            val other = shapes.claim(shapeOf(id), id) ?: continue
            throw IllegalStateException(
                "Model '$modelId', view '$viewId': the ${kind}s '$other' and '$id' would be drawn as one shape. Give them distinct ids."
            )
        }
    }

    /** The declared architecture state (else the index's) on the model, and on its view when it has exactly one. */
    protected fun emitArchitectureState(
        mb: ModelBuilder, graph: IRI, vocab: LinkedArchiVocab, modelIri: IRI, viewIri: IRI?,
        declared: ArchitectureState?, indexed: ArchitectureState?,
    ) {
        val state = declared ?: indexed ?: return
        val stateIri = vf.createIRI(vocab.architectureState.namespace, state.localName)
        mb.namedGraph(graph).subject(stateIri).add(RDF.TYPE, vocab.architectureState)
        for (subject in listOfNotNull(modelIri, viewIri)) {
            mb.namedGraph(graph).subject(subject).add(vocab.hasArchitectureState, stateIri)
        }
    }

    /**
     * The provenance graph: when and by which run the model was made from [inputFile], the view's
     * lifecycle state and the model's successor. [sourceGraphs] are the graphs drawn from the
     * source file, [generatedGraphs] those the converter makes up itself.
     */
    protected fun emitProvenance(
        mb: ModelBuilder, gProv: IRI, baseIri: String, modelIri: IRI, vocab: LinkedArchiVocab,
        inputFile: File, metadata: ModelMetadata?, viewIri: IRI?, successorIri: IRI?,
        run: ConversionProvenance.Run?, sourceGraphs: List<IRI>, generatedGraphs: List<IRI>,
    ) {
        val prov = mb.namedGraph(gProv)
        val started = run?.startedAt ?: Instant.now()
        val time = vf.createLiteral(started.toString(), XSD.DATETIME)
        val source = vf.createLiteral(inputFile.name)
        val activity = vf.createIRI("$modelIri/run/${started.toEpochMilli()}")
        prov.subject(modelIri)
            .add(DCTERMS.CREATED, time)
            .add(DCTERMS.SOURCE, source)
            .add(PROV.WAS_GENERATED_BY, activity)
        prov.subject(activity).add(RDF.TYPE, PROV.ACTIVITY).add(PROV.STARTED_AT_TIME, time)
        run?.let {
            val agent = vf.createIRI(UriUtil.join(UriUtil.normalizeBase(baseIri), "agent/${it.converter}"))
            prov.subject(activity).add(PROV.WAS_ASSOCIATED_WITH, agent).add(DCTERMS.SOURCE, it.sourceLocation)
            it.agent?.let { who -> prov.subject(activity).add(DCTERMS.CREATOR, who) }
            it.sourceRevision?.let { rev -> prov.subject(activity).add(DCTERMS.HAS_VERSION, rev) }
            prov.subject(agent).add(RDF.TYPE, PROV.SOFTWARE_AGENT)
                .add(RDFS.LABEL, listOfNotNull(it.converter, it.version).joinToString(" "))
        }
        viewIri?.let { prov.subject(it).add(DCTERMS.SOURCE, source) }
        metadata?.state?.let { prov.subject(viewIri ?: modelIri).add(vocab.lifecycleState, it.id) }
        successorIri?.let { prov.subject(modelIri).add(DCTERMS.IS_REPLACED_BY, it) }
        sourceGraphs.forEach { prov.subject(it).add(DCTERMS.SOURCE, source).add(PROV.WAS_GENERATED_BY, activity) }
        generatedGraphs.forEach { prov.subject(it).add(PROV.WAS_GENERATED_BY, activity) }
    }

    /** The RDF 1.2 triple term `<<( s p o )>>`, the object of `rdf:reifies`. */
    protected fun ValueFactory.createTripleTerm(s: Resource, p: IRI, o: Value): Triple = createTriple(s, p, o)
}
