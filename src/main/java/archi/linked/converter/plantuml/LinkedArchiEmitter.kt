/*
 * Converts a parsed PlantUML model into an in-memory RDF4J Model, spreading triples over semantic,
 * model, views and provenance named graphs. The emit method does it in one pass into a single
 * ModelBuilder: model identity and folders first, then elements, relationships, optional views,
 * architecture state, opt-in extension data and provenance, built at the end. Elements must come
 * before relationships and views, because those steps read the elementIriById and relIriById maps
 * filled earlier. Every warning is both logged and passed to the report callback. Private helpers
 * settle the detected viewpoint and map extension assertions onto elements, the single view and
 * the model.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.BaseLinkedArchiEmitter
import archi.linked.converter.core.Conformance
import archi.linked.converter.core.DeclaredTitle
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.LinkedArchiVocab
import archi.linked.converter.core.ShapeRegistry
import archi.linked.converter.core.Succession
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.extension.ExtensionAssertion
import archi.linked.converter.core.extension.ExtensionAssertionEmitter
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS
import org.slf4j.LoggerFactory

/**
 * Builds a linked-archi RDF graph for a [PumlModel] and returns it as an
 * in-memory [Model].
 */
class LinkedArchiEmitter(
    private val report: (String) -> Unit = {}
) : BaseLinkedArchiEmitter("plantuml") {
    private val log = LoggerFactory.getLogger(LinkedArchiEmitter::class.java)

    @Suppress("DuplicatedCode")
    fun emit(model: PumlModel, opts: ConversionOptions): Model {
        // Runs before any IRI is minted or triple added, so the inherited base-class state is set
        // for this model id at the start of each emit call.
        resetState(opts.modelId)
        // Every IRI in this call comes from this minter, built from the base IRI, the "plantuml"
        // slug given to the base class, and the model id; the fallbacks below call it again for
        // ids missing from the maps.
        val mint = IriMinting(vf, opts.baseIri, notationSlug, opts.modelId)
        val vocab = LinkedArchiVocab(vf, opts.nsCore, opts.nsCoreVis)
        // Prefix for the UML predicates below, and the namespace handed to UmlTypeDefaults when no
        // mapping table entry applies.
        val U = opts.nsPuml  // UML extension namespace
        val umlIsAbstract = vf.createIRI(U, "isAbstract")
        val umlNamespace = vf.createIRI(U, "namespace")
        val umlPseudostateKind = vf.createIRI(U, "pseudostateKind")
        val umlMessageSort = vf.createIRI(U, "messageSort")
        val umlMessageKind = vf.createIRI(U, "messageKind")

        val gSemantic = mint.semanticGraphIri()
        val gModel = mint.modelGraphIri()
        val gViews = mint.viewsGraphIri()
        val gProv = mint.provenanceGraphIri()
        val modelIri = mint.modelIri()
        // One registry per emit call, shared by the drawn-once checks of every view.
        val shapes = ShapeRegistry()

        val mb = ModelBuilder()
        // registerNamespaces takes the core options type, so a core ConversionOptions is built
        // from just these six fields; the other PlantUML options do not reach it.
        registerNamespaces(mb, archi.linked.converter.core.ConversionOptions(
            opts.inputFile, opts.baseIri, opts.modelId, opts.nsCore, opts.nsCoreVis, opts.typeMapping
        ))
        mb.setNamespace("uml", U)
        mb.setNamespace("umlvp", opts.nsUmlViewpoints)

        // The model resource is typed in the model graph, not the semantic graph where its
        // elements live.
        mb.namedGraph(gModel).subject(modelIri).add(RDF.TYPE, vocab.model)
        emitModelIdentity(mb, mint, gModel, gProv)
        // A .puml model declares the UML metamodel.
        mb.namedGraph(gModel).subject(modelIri)
            .add(
                vocab.modelConformsToMetamodel,
                vf.createIRI("https://meta.vocab.example/uml/metamodel#UML2")
            )
        // A null title writes no label, and a title is only written when SKOS labels are switched
        // on.
        opts.modelTitle?.let { title ->
            if (opts.emitSkosLabels) {
                mb.namedGraph(gModel).subject(modelIri).add(SKOS.PREF_LABEL, labelLiteral(title, opts.labelLanguage))
            }
        }
        // The standard folders for elements, relationships and views.
        val folders = emitStandardFolders(mb, gModel, vocab, mint, opts.modelId)

        // Two elements resolving to one id merge into a single resource;
        // warn about every such clash.
        val clashes = model.elements.groupBy { it.id }.filterValues { it.size > 1 }
        // Clashes are only reported; emission goes on. For example two elements both resolving to
        // 'Order' give "2 elements resolve to the id 'Order' ('Order', 'Order')".
        for ((clashId, group) in clashes) {
            val loss = "${model.sourceFile}: ${group.size} elements resolve to the id '$clashId' " +
                "(${group.joinToString { "'${it.name}'" }}), so they merge into one resource. " +
                "Give them distinct names in the source."
            log.warn(loss)
            report(loss)
        }

        // ── Elements ────────────────────────────────────────────────────────
        val elementIriById = mutableMapOf<String, IRI>()
        // Built up front so a namespace can be checked against every element, including ones later
        // in the list.
        val elementIds = model.elements.mapTo(HashSet()) { it.id }
        for (elem in model.elements) {
            // Clashing ids mint the same IRI, so the map entry is simply overwritten and the
            // triples of both elements land on one subject.
            val eIri = mint.elementIri(elem.id)
            elementIriById[elem.id] = eIri
            // An element without a keyword is typed as a class.
            val kw = elem.keyword ?: "class"
            // The mapping table wins; otherwise the UML default for the keyword.
            val typeIri = opts.typeMapping.elementClassIriOrNull(kw)
                ?: UmlTypeDefaults.resolveElementType(kw, U, model.diagramType)
            val typeIriObj = vf.createIRI(typeIri)
            mb.namedGraph(gSemantic).subject(eIri)
                .add(RDF.TYPE, vocab.element)
                .add(RDF.TYPE, vocab.modelConcept)
                .add(vocab.inModel, modelIri)
                .add(RDF.TYPE, typeIriObj)
            if (opts.emitIdentifiers) {
                mb.namedGraph(gSemantic).subject(eIri).add(DCTERMS.IDENTIFIER, vf.createLiteral(elem.id))
            }
            if (opts.emitSkosLabels) {
                mb.namedGraph(gSemantic).subject(eIri).add(SKOS.PREF_LABEL, labelLiteral(elem.name, opts.labelLanguage))
            }
            // The raw keyword is checked here, not kw, so a missing keyword never marks an element
            // abstract through the "class" default.
            if (UmlTypeDefaults.isAbstractKeyword(elem.keyword)) {
                mb.namedGraph(gSemantic).subject(eIri).add(umlIsAbstract, vf.createLiteral(true))
            }
            // vocab.schemaKeywords: the source keyword, when it is publishable
            // for the resolved type.
            UmlTypeDefaults.publishableKeyword(elem.keyword, typeIri)?.let {
                mb.namedGraph(gSemantic).subject(eIri).add(vocab.schemaKeywords, vf.createLiteral(it))
            }
            // uml:pseudostateKind, where the keyword names a pseudostate kind.
            UmlTypeDefaults.pseudostateKindIri(elem.keyword)?.let {
                mb.namedGraph(gSemantic).subject(eIri).add(umlPseudostateKind, vf.createIRI(it))
            }
            // Containment, only when the namespace is a known element
            elem.namespace?.takeIf { it in elementIds }?.let { mb.namedGraph(gSemantic).subject(eIri).add(umlNamespace, mint.elementIri(it)) }
            // Element folder membership
            emitFolderMember(mb, gModel, vocab, folders.elements, eIri)
        }

        // ── Relationships ────────────────────────────────────────────────────
        val relIriById = mutableMapOf<String, IRI>()
        for (rel in model.relationships) {
            val qrIri = mint.relationshipIri(rel.id)
            relIriById[rel.id] = qrIri
            // The enum name is turned into the lookup key of the mapping tables, for example
            // ASSOCIATION becomes "Association".
            val relTypeName = rel.relType.name.lowercase().replaceFirstChar { it.uppercaseChar() }
            // The mapping table wins; otherwise the UML default for the type.
            val qualTypeIri = opts.typeMapping.relationshipClassIriOrNull(relTypeName)
                ?: UmlTypeDefaults.resolveRelationshipType(relTypeName, U)
            val qualTypeIriObj = vf.createIRI(qualTypeIri)
            // An endpoint id that names no element still gets a minted IRI, so the relationship
            // points at a resource with no type triples of its own.
            val srcIri = elementIriById[rel.sourceId] ?: mint.elementIri(rel.sourceId)
            val tgtIri = elementIriById[rel.targetId] ?: mint.elementIri(rel.targetId)
            mb.namedGraph(gSemantic).subject(qrIri)
                .add(RDF.TYPE, vocab.qualifiedRelationship)
                .add(RDF.TYPE, vocab.modelConcept)
                .add(vocab.inModel, modelIri)
                .add(RDF.TYPE, qualTypeIriObj)
                .add(vocab.source, srcIri)
                .add(vocab.target, tgtIri)
            if (opts.emitIdentifiers) {
                // Relationships carry their notation under SKOS.NOTATION, while elements and views
                // use DCTERMS.IDENTIFIER for their ids.
                mb.namedGraph(gSemantic).subject(qrIri).add(SKOS.NOTATION, vf.createLiteral(rel.notation))
            }
            // A label is written only when the relationship has one and SKOS labels are switched
            // on.
            rel.label?.takeIf { opts.emitSkosLabels }?.let {
                mb.namedGraph(gSemantic).subject(qrIri).add(SKOS.PREF_LABEL, labelLiteral(it, opts.labelLanguage))
            }
            // uml:messageSort, where the relationship type has one.
            UmlTypeDefaults.messageSortIri(rel.relType)?.let {
                mb.namedGraph(gSemantic).subject(qrIri).add(umlMessageSort, vf.createIRI(it))
            }
            // uml:messageKind, decided by whether the message is lost.
            UmlTypeDefaults.messageKindIri(rel.lost)?.let {
                mb.namedGraph(gSemantic).subject(qrIri).add(umlMessageKind, vf.createIRI(it))
            }
            // Qualified relationship link from the source element
            val qualPredStr = opts.typeMapping.qualifiedPredicateIri(relTypeName)
            // With no mapped qualified predicate the generic hasQualifiedRelationship is used;
            // this link from the source is written whatever emitDirectRelTriples says.
            val qualPred = qualPredStr?.let { vf.createIRI(it) } ?: vocab.hasQualifiedRelationship
            mb.namedGraph(gSemantic).subject(srcIri).add(qualPred, qrIri)
            // Direct relationship triple and its reification: the mapped predicate,
            // else the published unqualified form of the relationship type.
            val predStr = opts.typeMapping.predicateIri(relTypeName)
                ?: UmlTypeDefaults.publishedUnqualifiedFormIri(qualTypeIriObj.stringValue())
            // Both the mapped predicate and the published unqualified form may be absent; then
            // neither the direct triple nor its reification is written.
            val pred = predStr?.let { vf.createIRI(it) }
            if (pred != null && opts.emitDirectRelTriples) {
                mb.namedGraph(gSemantic).subject(srcIri).add(pred, tgtIri)
                // The reification's triple term repeats exactly the direct triple written just
                // above, so the two stay paired.
                mb.namedGraph(gSemantic).subject(qrIri).add(vocab.rdfReifies, vf.createTripleTerm(srcIri, pred, tgtIri))
            }
            // Relationship folder membership
            emitFolderMember(mb, gModel, vocab, folders.relationships, qrIri)
        }

        // ── Views ────────────────────────────────────────────────────────────
        if (opts.includeViews) {
            // Views are written only when includeViews is set, but the single-view lookups further
            // down read model.views whether or not they were written.
            for (view in model.views) {
                val visIri = mint.viewIri(view.id)
                mb.namedGraph(gSemantic).subject(visIri)
                    .add(RDF.TYPE, vocab.view)
                    .add(RDF.TYPE, vocab.diagram)
                    .add(vocab.inModel, modelIri)
                    .add(vocab.dctIsPartOf, modelIri)
                if (opts.emitIdentifiers) {
                    mb.namedGraph(gSemantic).subject(visIri).add(DCTERMS.IDENTIFIER, vf.createLiteral(view.id))
                }
                // The view label is decided by DeclaredTitle, which reports
                // problems through the callback.
                val viewLabel = DeclaredTitle.forView(
                    opts.metadata?.title, view.title, view.id,
                    opts.inputFile, opts.requireTitle,
                ) { message -> log.warn(message); report(message) }
                // The label comes from DeclaredTitle even when labels are off, so its warnings are
                // still reported.
                if (opts.emitSkosLabels) {
                    mb.namedGraph(gSemantic).subject(visIri).add(SKOS.PREF_LABEL, labelLiteral(viewLabel, opts.labelLanguage))
                }
                // Viewpoint detected from the diagram type, unless one is declared.
                detectedViewpoint(opts, model)?.let {
                    // The viewpoint depends only on the diagram type, so each view of the model
                    // gets the same one.
                    mb.namedGraph(gSemantic).subject(visIri)
                        .add(vocab.viewConformsToViewpoint, vf.createIRI(it))
                }
                // Sidecar image: schema:image to the companion rendering.
                if (opts.svgBaseIri != null && opts.svgRelativePath != null) {
                    // Both settings are needed; when set, every view of the model points at the
                    // same image IRI.
                    val imgIri = vf.createIRI(UriUtil.join(UriUtil.normalizeBase(opts.svgBaseIri), opts.svgRelativePath))
                    mb.namedGraph(gSemantic).subject(visIri).add(vocab.schemaImage, imgIri)
                }
                // View folder membership
                emitFolderMember(mb, gModel, vocab, folders.views, visIri)
                // Check that each shape id is drawn only once in this view.
                requireDrawnOnce(view.id, "element", view.elementIds, shapes) { mint.nodeIri(visIri, it) }
                // Each view's ids are checked against the shared registry using the same node and
                // link IRIs minted just below.
                requireDrawnOnce(view.id, "relationship", view.relationshipIds, shapes) { mint.linkIri(visIri, it) }

                for (elemId in view.elementIds) {
                    // Ids drawn in the view but absent from the element list are skipped, and no
                    // node is written for them.
                    val eIri = elementIriById[elemId] ?: continue
                    val nodeIri = mint.nodeIri(visIri, elemId)
                    mb.namedGraph(gViews).subject(nodeIri)
                        .add(RDF.TYPE, vocab.archNode)
                        .add(vocab.archVisView, visIri)
                        .add(vocab.archElement, eIri)
                    mb.namedGraph(gSemantic).subject(eIri).add(vocab.inView, visIri)
                }
                for (relId in view.relationshipIds) {
                    // A link needs both the relationship itself, for its endpoints, and its minted
                    // IRI; either missing skips the id without a warning.
                    val rel = model.relationships.find { it.id == relId } ?: continue
                    val qrIri = relIriById[relId] ?: continue
                    // Endpoint node IRIs are minted from the element ids, even when those elements
                    // are not drawn in this view.
                    val srcNodeIri = mint.nodeIri(visIri, rel.sourceId)
                    val tgtNodeIri = mint.nodeIri(visIri, rel.targetId)
                    val linkIri = mint.linkIri(visIri, relId)
                    mb.namedGraph(gViews).subject(linkIri)
                        .add(RDF.TYPE, vocab.link)
                        .add(vocab.archVisView, visIri)
                        .add(vocab.archRelationship, qrIri)
                        .add(vocab.archVisSource, srcNodeIri)
                        .add(vocab.archVisTarget, tgtNodeIri)
                    mb.namedGraph(gSemantic).subject(qrIri).add(vocab.inView, visIri)
                }
            }
        }

        // ── arch:ArchitectureState on gSemantic ──────────────────────────────
        val singleView = model.views.singleOrNull()?.let { mint.viewIri(it.id) }
        // The view IRI is passed only when the model has exactly one view; zero or several views
        // pass null.
        emitArchitectureState(
            mb, gSemantic, vocab, modelIri, singleView,
            opts.architectureState, opts.metadata?.modelArchitectureState,
        )

        // ── Extension data (opt-in) — mapped off the gSemantic subject IRIs ─────
        if (opts.emitExtensionData) {
            // Extension data and the view and model assertions are both skipped unless the opt-in
            // flag is set.
            emitExtensionData(opts, model, gSemantic, elementIriById, mb)
            // Assertions about the view and the model themselves.
            emitSubjectAssertions(opts, model, gSemantic, modelIri, mint, mb)
        }

        // ── Provenance ───────────────────────────────────────────────────────
        emitProvenance(
            mb, gProv, opts.baseIri, modelIri, vocab,
            opts.inputFile, opts.metadata, viewIri = opts.metadata?.viewId?.let { mint.viewIri(it) },
            successorIri = Succession.successorIri(opts.metadata, opts.baseIri, notationSlug),
            run = opts.runProvenance,
            sourceGraphs = listOf(gSemantic, gViews), generatedGraphs = listOf(gModel)
        )

        // Nothing is written before this call; every triple so far lives only in the builder.
        return mb.build()
    }

    /**
     * The viewpoint detected from the diagram type.
     *
     * When extension data is emitted and the view assertions already declare
     * a viewpoint, the detected one steps aside and null is returned.
     */
    private fun detectedViewpoint(opts: ConversionOptions, model: PumlModel): String? {
        // A diagram type with no known viewpoint yields null, and nothing else is checked.
        val detected = UmlTypeDefaults.viewpointIri(model.diagramType, opts.nsUmlViewpoints)
            ?: return null
        // Without extension data a declared viewpoint is never emitted, so the detected one
        // stands.
        if (!opts.emitExtensionData) return detected   // declarations only count with extension data
        // The declared viewpoint is looked up under the core namespace's viewConformsToViewpoint
        // predicate among the view assertions.
        val declared = Conformance.declaredAssertion(
            opts.viewAssertions, opts.extensionPrefixes, opts.nsCore + "viewConformsToViewpoint",
        ) ?: return detected
        log.debug(
            "{}: viewpoint declared as '{}' in {}, so the detected {} was not emitted",
            model.sourceFile, declared.target, declared.origin, model.diagramType,
        )
        // The declared viewpoint is emitted later by emitSubjectAssertions, so returning null here
        // keeps the view from getting two viewpoints.
        return null
    }

    /**
     * Map the extension assertions onto the element subjects they name.
     * A name that matches several elements is reported and not attached.
     */
    private fun emitExtensionData(
        opts: ConversionOptions, model: PumlModel, graph: IRI,
        elementIriById: Map<String, IRI>, mb: ModelBuilder
    ) {
        // With no assertions no resolver is built and nothing is logged.
        if (opts.extensionAssertions.isEmpty()) return
        val warn: (String) -> Unit = { message -> log.warn(message); report(message) }
        // Subjects resolve through the IRIs minted for elements, minting afresh for an id that is
        // not in the map.
        val subjects = pumlAnnotationSubjects(model.elements) { id ->
            elementIriById[id] ?: IriMinting(vf, opts.baseIri, notationSlug, opts.modelId).elementIri(id)
        }
        // emit returns the number of triples it wrote, which is logged below next to the assertion
        // count.
        val emitted = ExtensionAssertionEmitter(opts.extensionPrefixes, opts.nsGlobalId, warn, vf).emit(
            opts.extensionAssertions,
            graph,
            { token -> subjects.resolve(token) { t, cands ->
                warn("'$t' matches ${cands.size} elements (${cands.joinToString { it.localName }}), " +
                    "so the annotation was not attached. One element's name is another's identifier " +
                    "— use the identifier that is unique.")
            } },
            mb,
        )
        // Logged at info level after every mapping, even when none of the assertions produced a
        // triple.
        log.info(
            "{}: mapped {} extension triple(s) from {} assertion(s)",
            model.sourceFile, emitted, opts.extensionAssertions.size,
        )
    }

    /**
     * Map the view-level assertions onto the view (when the model has exactly
     * one) and the model-level assertions onto the model.
     */
    private fun emitSubjectAssertions(
        opts: ConversionOptions, model: PumlModel, graph: IRI,
        modelIri: IRI, mint: IriMinting, mb: ModelBuilder,
    ) {
        // With zero or several views there is no view subject, so view-level assertions are left
        // out.
        val viewIri = model.views.singleOrNull()?.let { mint.viewIri(it.id) }
        // listOfNotNull drops the view entry when there is no view IRI; the view level, when
        // present, is handled before the model.
        val levels: List<Pair<String, Pair<List<ExtensionAssertion>, IRI>>> = listOfNotNull(
            viewIri?.let { "view" to (opts.viewAssertions to it) },
            "model" to (opts.modelAssertions to modelIri),
        )
        for ((level, work) in levels) {
            val (assertions, subject) = work
            // An empty assertion list writes nothing and logs nothing for that level.
            if (assertions.isEmpty()) continue
            val warn: (String) -> Unit = { message -> log.warn(message); report(message) }
            val n = ExtensionAssertionEmitter(opts.extensionPrefixes, opts.nsGlobalId, warn, vf)
                .emitAbout(assertions, graph, subject, mb)
            // One line per level that had assertions, giving the triples written and the
            // assertions read.
            log.info("{}: mapped {} {}-level triple(s) from {} assertion(s)", model.sourceFile, n, level, assertions.size)
        }
    }
}
