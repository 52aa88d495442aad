/*
 * Converts one or more PlantUML diagrams into a single merged RDF dataset and writes it out as one
 * or more output artifacts, as a picocli command. run() first parses the output specs, then
 * narrows the inputs through the optional diagram index and its excluded lifecycle states, and
 * resolves one provenance record for the whole run. Each selected file then has its identity
 * reconciled and checked against the identity lock, and is parsed, emitted, collision-checked and
 * added to a shared model. After the loop, label variance and collisions are settled per model,
 * the lock is written and the contract is reported. Only then is the merged model written to every
 * requested output.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.ConceptCollisions
import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.IdentityAgreement
import archi.linked.converter.core.IdentityAliases
import archi.linked.converter.core.IdentityLock
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelIdOption
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.OutputFormat
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.TypeMapping
import archi.linked.converter.core.cli.CliRunner
import archi.linked.converter.core.cli.ProvenanceOptions
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.slf4j.LoggerFactory
import picocli.CommandLine
import java.io.File
import kotlin.system.exitProcess

/**
 * Picocli prints each description string as its own help line, so the empty strings give blank
 * lines between the paragraphs.
 */
@CommandLine.Command(
    name = "convert",
    mixinStandardHelpOptions = true,
    description = [
        "Convert one or more PlantUML files to a single RDF dataset aligned to Linked.Archi core.",
        "",
        "Supported diagram types: class, component, sequence, use case.",
        "",
        "Output graphs (per model):",
        "  - .../graph/semantic   — elements + relationships (arch: dual-typed)",
        "  - .../graph/views      — archvis: nodes/links (when --include-views)",
        "  - .../graph/provenance — created timestamp, source file, converter id",
    ]
)
/**
 * Picocli creates the instance, fills the annotated fields from the command line, and then calls
 * run(); the lateinit fields are only set once parsing has succeeded.
 */
class ConvertCommand : Runnable {

    /**
     * Warnings are sent both to this logger and to standard error throughout run(), so they show
     * up even when logging is not configured for the console.
     */
    private val log = LoggerFactory.getLogger(ConvertCommand::class.java)

    /**
     * An arity of 1..* makes picocli reject a call with no input files. A non-empty list can still
     * shrink to nothing once the diagram index selection is applied.
     */
    @CommandLine.Parameters(arity = "1..*", description = ["Input PlantUML file(s) (.puml, .plantuml, .pu)."])
    lateinit var inputs: List<File>

    @CommandLine.Option(
        names = ["-o", "--output"],
        required = true,
        description = ["Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: " +
                "give it several times to write several artifacts from one conversion. " +
                "FORMAT is TRIG, TURTLE, JSONLD, RDFXML, NTRIPLES or NQUADS, defaulting to " +
                "the file extension or --format. PROFILE is full, no-geometry, no-views or " +
                "no-diagrams (default: full): full is everything; no-geometry keeps the " +
                "diagrams and what is on them but drops coordinates and styling; no-views " +
                "says which diagrams exist without their contents; no-diagrams is the " +
                "architecture alone. " +
                "Example: -o out/m.trig -o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams"]
    )
    /**
     * Each string is parsed by OutputSpec.fromOptions at the start of run(), so a malformed spec
     * fails before any diagram is parsed. For example, out/m.ttl:TURTLE:no-diagrams gives a Turtle
     * file using the no-diagrams profile.
     */
    lateinit var outputs: List<String>

    @CommandLine.Option(
        names = ["--base-iri"],
        required = true,
        description = ["Base IRI for minting all resource IRIs, e.g. https://example.org/la/."]
    )
    /**
     * This one base feeds the per-file ConversionOptions and the IriMinting in aliasTriples, so a
     * model's IRIs and its aliases are minted under the same base.
     */
    lateinit var baseIri: String

    /**
     * Extension data is off by default: turning an annotation into triples
     * changes the model, so each run has to opt in.
     */
    @CommandLine.Option(
        names = ["--emit-extension-data"],
        defaultValue = "false",
        description = ["Map extension data onto the elements it annotates, from " +
            "'!la-link / '!la-data comments in the source and from " +
            "elements: entries in the diagram index. Off by default, because turning " +
            "annotations into triples unasked would change every existing model."]
    )
    var emitExtensionData: Boolean = false

    /**
     * Base for link targets written without a prefix. Unset means
     * prefix-only resolution.
     */
    @CommandLine.Option(
        names = ["--ns-global-id"],
        description = ["Base IRI for extension link targets written without a prefix, " +
            "so a bare id resolves into the cross-model graph. Requires --emit-extension-data."]
    )
    /**
     * When set, this is passed through ensureHashOrSlash before use. If it is given without
     * --emit-extension-data, run() only warns and never reads it.
     */
    var nsGlobalId: String? = null

    /**
     * ModelIdOption.resolve weighs this value against the number of selected inputs and whether an
     * index is in use. Per file, a modelId from the index entry still takes precedence over it as
     * the fallback.
     */
    @CommandLine.Option(names = ["--model-id"], description = ["Model identifier. Ignored when multiple inputs are given."])
    var modelId: String? = null

    /**
     * This is a default for outputs whose spec names no format. When both it and the file
     * extension give none, TURTLE is the last resort passed to OutputSpec.fromOptions.
     */
    @CommandLine.Option(names = ["--format"], description = ["Output RDF format: TURTLE | TRIG | JSONLD | RDFXML | NTRIPLES | NQUADS."])
    var formatName: String? = null

    /**
     * nsCore and nsCoreVis are read not only by the emitter, but also by ConversionVerifier and
     * RdfIo.writeAll when the merged graph is checked and written.
     */
    @CommandLine.Option(names = ["--ns-core"], defaultValue = "https://meta.linked.archi/core#")
    lateinit var nsCore: String

    @CommandLine.Option(names = ["--ns-core-vis"], defaultValue = "https://meta.linked.archi/core-vis#")
    lateinit var nsCoreVis: String

    @CommandLine.Option(names = ["--ns-puml"], defaultValue = "https://meta.linked.archi/uml/onto#")
    lateinit var nsPuml: String

    /**
     * The UML viewpoints that arch:viewConformsToViewpoint names. A separate
     * namespace from --ns-puml because classes and viewpoints are two
     * published documents, even though both belong to UML.
     */
    @CommandLine.Option(
        names = ["--ns-uml-viewpoints"],
        defaultValue = "https://meta.linked.archi/uml/viewpoints#",
        description = ["Namespace of the UML viewpoint individuals used as arch:viewConformsToViewpoint values.",
                       "Separate from --ns-puml because classes and viewpoints are two published documents."]
    )
    lateinit var nsUmlViewpoints: String

    /**
     * When this is null, TypeMapping.loadOrEmpty is still called and supplies the mapping used for
     * every input.
     */
    @CommandLine.Option(names = ["--type-mapping"], description = ["Optional YAML type-mapping file."])
    var typeMappingFile: File? = null

    /**
     * Because the option is negatable, picocli also accepts --no-include-views to switch it off.
     * The two flags below behave the same way.
     */
    @CommandLine.Option(names = ["--include-views"], defaultValue = "true", fallbackValue = "true", negatable = true)
    var includeViews: Boolean = true

    @CommandLine.Option(names = ["--emit-direct-rel-triples"], defaultValue = "true", fallbackValue = "true", negatable = true)
    var emitDirectRelTriples: Boolean = true

    @CommandLine.Option(names = ["--emit-skos-labels"], defaultValue = "true", fallbackValue = "true", negatable = true)
    var emitSkosLabels: Boolean = true

    @CommandLine.Option(
        names = ["--label-language"],
        defaultValue = "en",
        description = ["BCP-47 language tag for skos:prefLabel literals (default: \${DEFAULT-VALUE})."]
    )
    /**
     * This is passed along with emitSkosLabels, so it only affects output when SKOS labels are
     * emitted.
     */
    var labelLanguage: String = "en"

    @CommandLine.Option(
        names = ["--emit-identifiers", "--emit-skos-notation"],
        defaultValue = "true",
        fallbackValue = "true",
        negatable = true,
        description = ["Write the identifier a source gives a thing as dcterms:identifier, and the " +
            "name composed for a thing it gives none as skos:notation. --emit-skos-notation, this " +
            "option's name up to 1.3.0, is still accepted."]
    )
    /**
     * Both option names set this single field, so the two names cannot disagree.
     */
    var emitIdentifiers: Boolean = true

    @CommandLine.Option(names = ["--diagrams-root"])
    var diagramsRoot: File? = null

    /**
     * Besides driving selection, this file locates the identity lock, is passed to provenance
     * resolution and is named in identity reconciliation messages. When it is null, there is no
     * lock and no index selection.
     */
    @CommandLine.Option(names = ["--diagrams-index"])
    var diagramsIndex: File? = null

    /**
     * Models in these lifecycle states stay out of the run; everything else is
     * converted.
     */
    @CommandLine.Option(names = ["--exclude-states"], split = ",",
        description = ["Leave index entries in these lifecycle states out of the run. Every state is " +
                "converted by default, so this is the only option that withholds one, and it cannot " +
                "name all of them. Accepted: draft, in-review, publish, deprecated, archived."])
    /**
     * Picocli splits a value such as draft,archived on commas. LifecycleState.selection turns the
     * names into the set of states kept, which is passed to DiagramsIndex.select.
     */
    var excludeStates: List<String> = emptyList()

    /**
     * No longer consulted. Kept so a script that still passes it does not die
     * on an unknown option; the run warns that it did nothing.
     */
    @Deprecated("Every state is converted by default, so there is nothing left to include.")
    @CommandLine.Option(names = ["--include-states"], split = ",", hidden = true,
        description = ["Deprecated and ignored: every state is converted by default."])
    @Suppress("unused")
    var includeStates: List<String> = emptyList()

    /** Deprecated boolean counterpart of --include-states; ignored alike. */
    @Deprecated("Every state is converted by default, so there is nothing left to include.")
    @CommandLine.Option(names = ["--include-drafts"], hidden = true, defaultValue = "false",
        description = ["Deprecated and ignored: drafts are converted by default."])
    @Suppress("unused")
    var includeDrafts: Boolean = false

    @CommandLine.Option(names = ["--require-id"], defaultValue = "false",
        description = ["Fail instead of deriving a model id from the input filename. " +
            "Set this in publishing pipelines so a model is only published under a declared id."])
    /**
     * This is handed to DeclaredIdentity.modelId as requireDeclaration for every input, so a
     * single file without a declared id fails the whole run.
     */
    var requireId: Boolean = false

    @CommandLine.Option(names = ["--require-title"], defaultValue = "false",
        description = ["Fail instead of labelling a view with its own id when neither the " +
            "diagram index nor the diagram declares a title. Without it the run warns and " +
            "falls back. The sibling of --require-id: that one is about the address, " +
            "this one about the name."])
    /**
     * This is copied into each file's ConversionOptions. The fallback and the failure both happen
     * in the emitter.
     */
    var requireTitle: Boolean = false

    // Identity lock - see IdentityLock.
    @CommandLine.Option(names = ["--allow-identity-change"], defaultValue = "false",
        description = ["Accept a model or view id that differs from the one recorded in " +
            "identity-lock.yaml, and update the record. Without this, an undeclared " +
            "change fails the run."])
    /**
     * Both allow flags go to every IdentityLock.reconcile call. allowStateChange also goes to
     * reconcileWithheld, for files that the selection left out.
     */
    var allowIdentityChange: Boolean = false

    @CommandLine.Option(names = ["--allow-state-change"], defaultValue = "false",
        description = ["Accept a lifecycle state that the recorded one cannot legally move to, " +
            "and update the record. Without this, an illegal transition fails the run."])
    var allowStateChange: Boolean = false

    // Optional derived representation
    @CommandLine.Option(names = ["--svg-base-iri"])
    var svgBaseIri: String? = null

    /**
     * The mixin supplies the provenance-related options. Their resolution waits until run() knows
     * which input comes first.
     */
    @CommandLine.Mixin
    var provenanceOptions: ProvenanceOptions = ProvenanceOptions()
    // Resolved once in run() and shared by every input file.
    private var runProvenance: ConversionProvenance.Run? = null

    /**
     * The order of steps matters: selection comes before provenance, the lock check comes before
     * parsing each file, collisions are checked only after every file is merged, and the lock is
     * written before any output.
     */
    override fun run() {
        // Any exception, from argument checks through writing, ends in the single catch below with
        // exit code 2. Nothing after the failing step runs.
        try {
            val outputSpecs = OutputSpec.fromOptions(outputs, formatName, OutputFormat.TURTLE) { msg ->
                log.warn(msg); System.err.println("[WARN] $msg")
            }

            // One parser and one emitter serve every input. The emitter's warnings go only to
            // standard error, not to the log.
            val parser = PlantUmlParser()
            val emitter = LinkedArchiEmitter { msg -> System.err.println("[WARN] $msg") }

            val typeMapping = TypeMapping.loadOrEmpty(typeMappingFile)

            if (!emitExtensionData && nsGlobalId != null) {
                val notice = "--ns-global-id is ignored without --emit-extension-data: nothing else reads it."
                log.warn(notice); System.err.println("[WARN] $notice")
            }

            // Every file's statements and namespace bindings accumulate here. Identical statements
            // from different files collapse into one, which is why collisions must be inspected
            // before merging.
            val merged = LinkedHashModel()

            // Deprecated selection flags are ignored; say so instead of staying silent.
            val selectionNotice = LifecycleState.redundantSelectionNotice(includeStates, includeDrafts)
            if (selectionNotice != null) {
                log.warn(selectionNotice); System.err.println("[WARN] $selectionNotice")
            }

            // Selection is everything except the excluded states.
            val selection = DiagramsIndex.select(
                indexFile = diagramsIndex,
                diagramsRoot = diagramsRoot,
                keptStates = LifecycleState.selection(excludeStates),
            )
            // Inputs are kept in command-line order, so the first selected file decides the run's
            // provenance.
            val selectedInputs = inputs.filter { selection.includes(it) }
            // One provenance for the run, taken from the first input.
            val primary = selectedInputs.firstOrNull()
            // This stays null when nothing is selected, and every ConversionOptions then gets a
            // null provenance.
            runProvenance = primary?.let { provenanceOptions.resolve(it, "plantuml2linkedarchi", indexFile = diagramsIndex) }

            // An index that matches no input would otherwise look like a
            // successful run with empty catalogs.
            if (selectedInputs.isEmpty() && selection.isIndexed) {
                log.warn(
                    "No input file matched the diagram index. Check --diagrams-root and the file: paths."
                )
                System.err.println("[WARN] No input file matched the diagram index. Check --diagrams-root and the file: paths.")
            }

            // The size passed in is that of the selected inputs, not the raw argument list. For
            // example, three files of which the index keeps one count as a single input here.
            val explicitModelId = ModelIdOption.resolve(modelId, selectedInputs.size, selection.isIndexed) { msg ->
                log.warn(msg); System.err.println("[WARN] $msg")
            }

            // What every model keeps must be unique within it; collisions are
            // collected per model.
            val collisionsByModel = mutableMapOf<String, ConceptCollisions>()

            // The identity lock beside the diagram index, if there is one.
            val identityLock = IdentityLock.beside(diagramsIndex)

            // Lock entries of withheld files are reconciled before the loop.
            identityLock?.reconcileWithheld(selection.withheld, allowStateChange)
                ?.forEach { msg -> log.warn(msg); System.err.println("[WARN] $msg") }

            for (input in selectedInputs) {
                // This throws IllegalArgumentException, which the catch handles. Lock updates from
                // earlier files are then never written, because write() is only reached after the
                // loop.
                require(input.exists()) { "Input file does not exist: ${input.absolutePath}" }

                // Both lookups go through the selection, so an indexed file is named by its index
                // path rather than its filesystem location.
                val diagramPath = selection.pathOf(input)
                val diagramMeta = selection.metadataFor(input)

                // Identity: the diagram's own declaration, reconciled with the
                // index entry or the explicit/derived fallback (which warns itself).
                val declared = InFileIdentity.read(input)
                // An id declared in the file is reconciled against the fallback: the index entry's
                // modelId first, then the run-wide explicit id.
                val fallbackId = diagramMeta?.modelId ?: explicitModelId
                val currentIdentity = DeclaredIdentity.modelId(
                    IdentityAgreement.reconcile("model", declared.modelId, fallbackId, input, diagramsIndex),
                    input,
                    requireDeclaration = requireId,
                ) { msg -> log.warn(msg); System.err.println("[WARN] $msg") }
                // When no view id is declared or indexed, the view takes the model id. This keeps
                // the SVG name and the view IRI defined.
                val currentViewId = DeclaredIdentity.viewId(
                    IdentityAgreement.reconcile("view", declared.viewId, diagramMeta?.effectiveViewId, input, diagramsIndex), input,
                ) ?: currentIdentity

                // An identity or state change nobody allowed fails the run here
                // (see IdentityLock.reconcile).
                identityLock?.reconcile(
                    sourcePath = diagramPath,
                    modelId = currentIdentity,
                    viewId = currentViewId,
                    formerModelIds = diagramMeta?.formerModelIds ?: emptyList(),
                    formerViewIds = diagramMeta?.formerViewIds ?: emptyList(),
                    state = diagramMeta?.state,
                    allowIdentityChange = allowIdentityChange,
                    allowStateChange = allowStateChange,
                )

                // The SVG sits beside the source diagram, named by view id.
                val parent = File(diagramPath).parent
                // For example, diagramPath views/sales/order.puml with view id order-flow gives
                // views/sales/order-flow.svg, and a path without a directory gives just
                // order-flow.svg.
                val svgRelPath = if (parent != null) "$parent/$currentViewId.svg" else "$currentViewId.svg"

                log.info("Parsing: {}", input.absolutePath)
                // Annotation problems only warn and do not stop the file. withViewSubject ties the
                // annotations to the resolved view id, not to the file name.
                val annotations = InFileAnnotations.read(input) { msg ->
                    log.warn(msg)
                    System.err.println("[WARN] $msg")
                }.withViewSubject(currentViewId)
                // The parser receives the resolved ids, so the parsed model already carries the
                // identity that the lock accepted.
                val pumlModel = parser.parse(input, currentIdentity, currentViewId)
                val opts = ConversionOptions(
                    inputFile = input,
                    baseIri = baseIri,
                    modelId = currentIdentity,
                    nsCore = nsCore,
                    nsCoreVis = nsCoreVis,
                    nsPuml = nsPuml,
                    nsUmlViewpoints = nsUmlViewpoints,
                    typeMapping = typeMapping,
                    emitSkosLabels = emitSkosLabels,
                    labelLanguage = labelLanguage,
                    emitIdentifiers = emitIdentifiers,
                    emitDirectRelTriples = emitDirectRelTriples,
                    includeViews = includeViews,
                    svgBaseIri = svgBaseIri,
                    svgRelativePath = svgRelPath,
                    metadata = diagramMeta,
                    emitExtensionData = emitExtensionData,
                    externalAnnotations = annotations,
                    // Bare link targets resolve against this base; without it
                    // only prefixed targets resolve.
                    nsGlobalId = nsGlobalId?.let { ensureHashOrSlash(it) },
                    runProvenance = runProvenance,
                    requireTitle = requireTitle,
                )
                // The result is this file's statements with their namespaces. It is inspected
                // before it joins the merged model.
                val emitted = emitter.emit(pumlModel, opts)
                // A collision surfaces HERE, where it can still be named and
                // stopped. Past this point the two same-id elements are one
                // node in the merged model, and the evidence is gone.
                val collisions = collisionsByModel.getOrPut(currentIdentity) { ConceptCollisions() }
                collisions.inspect(emitted, input.name)

                // Namespace bindings are copied separately, because addAll carries statements
                // only.
                emitted.namespaces.forEach { merged.setNamespace(it) }
                merged.addAll(emitted)
                // Whatever this id used to be still resolves.
                merged.addAll(aliasTriples(diagramMeta, currentIdentity, currentViewId))

                // These counts come from the parsed model, not from the emitted triples, so they
                // describe the diagram rather than the RDF.
                log.info(
                    "  {} elements, {} relationships, {} views",
                    pumlModel.elements.size, pumlModel.relationships.size, pumlModel.views.size
                )
            }

            // Label variance is resolved once every input is read, so input
            // order does not decide it; each decision is logged.
            for (collisions in collisionsByModel.values) {
                // Variance is resolved against the fully merged model, so every file's labels are
                // visible at once.
                collisions.resolveLabelVariance(merged) { msg ->
                    log.warn(msg)
                    System.err.println("[WARN] $msg")
                }
            }

            // Raised only after label variance is resolved for every model.
            for ((modelId, collisions) in collisionsByModel) collisions.requireNoCollisions(modelId)

            // This is reached only if no collision or reconcile step has thrown. A failed run
            // therefore leaves the identity-lock file as it was.
            identityLock?.write()

            // Report, never fail on, the converter's own contract over the
            // merged graph, once rather than per file.
            ConversionVerifier.reportOwnContract(
                merged, selectedInputs.joinToString(", ") { it.name }, nsCore, nsCoreVis,
            ) { msg -> log.warn(msg); System.err.println("[WARN] $msg") }

            // The callback runs once for each output spec with its own triple count, since a
            // filtering profile can write fewer triples than the merged model holds. The profile
            // id is appended only for filtering profiles, as in "[no-diagrams]".
            RdfIo.writeAll(merged, outputSpecs, nsCore = nsCore, nsCoreVis = nsCoreVis) { spec, triples ->
                val line = "Converted OK — $triples triples (${selectedInputs.size} file(s)) -> ${spec.file.absolutePath}" +
                    if (spec.profile.isFiltering) " [${spec.profile.id}]" else ""
                log.info(line)
                System.err.println(line)
            }

        } catch (ex: Exception) {
            // User errors (missing file, bad input, bad args) exit cleanly
            // without a stack trace; unexpected internal errors keep it.
            if (CliRunner.isUserError(ex)) {
                // User errors log only the message. The branch below passes the exception as the
                // last argument, which SLF4J logs with its stack trace.
                log.error("Conversion failed: {}", ex.message)
            } else {
                log.error("Conversion failed: {}", ex.message, ex)
            }
            // This line is printed in both cases, so the failure is reported on standard error
            // even without a log configuration.
            System.err.println("[ERROR] Conversion failed: ${ex.message}")
            // exitProcess ends the JVM here, so control never returns to picocli's own exit
            // handling.
            exitProcess(2)
        }
    }

    /**
     * Alias triples from every former model and view id, as recorded in
     * ModelMetadata.formerModelIds/formerViewIds, to the current ones.
     */
    private fun aliasTriples(meta: ModelMetadata?, modelId: String, viewId: String): Model {
        // All alias triples for this file are gathered in a fresh model, which the loop in run()
        // adds to the merged one.
        val out = LinkedHashModel()
        // Without index metadata there are no recorded former ids, so an empty model is returned.
        meta ?: return out
        val vf = SimpleValueFactory.getInstance()
        // Minting uses the current model id, so the provenance graph and the current IRIs all
        // belong to the model as it is now named.
        val mint = IriMinting(vf, baseIri, "plantuml", modelId)
        val provenanceGraph = mint.provenanceGraphIri()
        // Each former model id produces two alias sets, one for its current-form IRI and one for
        // its legacy-form IRI. For example, two former ids produce four IdentityAliases.emit
        // calls.
        meta.formerModelIds.forEach { formerId ->
            val former = IriMinting(vf, baseIri, "plantuml", formerId)
            // The current model IRI answers for the former one in both its
            // current and legacy forms.
            out.addAll(IdentityAliases.emit(provenanceGraph, mint.modelIri(), former.modelIri()))
            out.addAll(IdentityAliases.emit(provenanceGraph, mint.modelIri(), former.legacyModelIri()))
        }
        // Former view IRIs are minted under the current model id, not under a former one, so a
        // view keeps its aliases even after its model is renamed.
        meta.formerViewIds.forEach { formerId ->
            out.addAll(IdentityAliases.emit(
                provenanceGraph, mint.viewIri(viewId), mint.viewIri(formerId),
            ))
        }
        // The model holds only alias statements, all placed in the current model's provenance
        // graph.
        return out
    }
}
