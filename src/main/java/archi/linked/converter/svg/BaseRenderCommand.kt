/*
 * Renders a batch of input files to SVG. It first works out which lifecycle states may be drawn,
 * then asks the diagram index which inputs take part and what metadata each carries. For every
 * chosen input it reconciles the ids the file declares with the index, builds the output path and
 * element IRI base, and hands the work to the subclass's renderOne. An error confined to one file
 * is counted and the loop moves on. Any exception thrown outside that per-file handling ends the
 * whole run.
 */
package archi.linked.converter.svg

import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.IdentityAgreement
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.UriUtil
import archi.linked.converter.core.cli.CliRunner
import org.slf4j.LoggerFactory
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File

/**
 * Base class for batch SVG renderers.
 *
 * Handles file collection, output setup, the diagram-index selection
 * flow, `file:` resolution and rendering. Subclasses implement [renderOne]
 * to perform the actual rendering using their specific backend.
 *
 * Progress and errors are written via SLF4J and to stderr. A run with at
 * least one skipped file exits with code 1, a failed run with code 2.
 */
abstract class BaseRenderCommand : Runnable {

    /**
     * javaClass is the runtime class, so log lines carry the concrete subclass's name rather than
     * this base class.
     */
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * With arity 1..* picocli rejects a call with no input file, so inputFiles is never empty once
     * run starts.
     */
    @Parameters(index = "0..*", description = ["Input file(s) to render."], arity = "1..*")
    lateinit var inputFiles: List<File>

    @Option(names = ["-o", "--output-dir"], description = ["Output directory for SVG files."], required = true)
    lateinit var outputDir: File

    @Option(names = ["--include-drafts"],
        description = ["Deprecated and ignored: drafts are rendered by default."],
        hidden = true, defaultValue = "false")
    @Deprecated(level = DeprecationLevel.WARNING, message = "Every state is rendered by default, " +
        "so there is nothing left to include.")
    /**
     * Read only to decide whether the redundancy notice is printed; selection never uses it.
     */
    var includeDrafts: Boolean = false

    @Option(names = ["--exclude-states"],
        description = ["Leave index entries in these lifecycle states out of the run. " +
            "Every state is rendered by default, so this is the only option that withholds one, " +
            "and it cannot name all of them. Accepted: draft, in-review, publish, deprecated, archived."],
        split = ",")
    /**
     * Comma-split, so "draft,archived" arrives as two entries, which are handed as given to
     * LifecycleState.selection.
     */
    var excludeStates: List<String> = emptyList()

    @Option(names = ["--include-states"],
        description = ["Deprecated and ignored: every state is rendered by default."],
        split = ",", hidden = true)
    @Deprecated(level = DeprecationLevel.WARNING, message = "Every state is rendered by default, " +
        "so there is nothing left to include.")
    var includeStates: List<String> = emptyList()

    @Option(names = ["--render-archived"],
        description = ["Draw entries with status 'archived'. " +
            "--no-render-archived stops drawing them, for an output directory that should hold only the " +
            "diagrams still in use. `convert` is unaffected, so an archived diagram keeps its IRIs; only " +
            "the image stops being written, and any URL already published for it will stop resolving."],
        defaultValue = "true", fallbackValue = "true", negatable = true)
    /**
     * Negatable: --no-render-archived sets this to false, and the archived state is then
     * subtracted after exclusions are applied.
     */
    var renderArchived: Boolean = true

    @Option(names = ["--base-iri"], description = ["Base IRI for embedding hyperlinks in SVG."])
    var baseIri: String? = null

    @Option(names = ["--diagrams-root"], description = ["Root directory for resolving relative file paths."])
    var diagramsRoot: File? = null

    @Option(names = ["--diagrams-index"], description = ["YAML index file for batch rendering."])
    var diagramsIndex: File? = null

    @Option(names = ["--require-id"],
        description = ["Fail instead of deriving a model id from the input filename, " +
            "so a diagram is only rendered under a declared id."],
        defaultValue = "false")
    /**
     * Passed through to DeclaredIdentity.modelId, which decides what happens when no id can be
     * found.
     */
    var requireId: Boolean = false

    /** The notation this backend renders; used as the first path segment of element IRIs. */
    protected abstract val notation: String

    /** Render a single input to `output`, embedding element IRIs when [elementBaseIri] is non-null. */
    protected abstract fun renderOne(input: File, output: File, elementBaseIri: String?, metadata: ModelMetadata?)

    /** Backend initialization. Called before rendering starts. */
    protected open fun prepare() {}

    /**
     * Model id and view id declared in the input, `null` where the input
     * says nothing. Both are reconciled with the index before use. The
     * default declares nothing.
     */
    protected open fun identityDeclaredIn(input: File): Pair<String?, String?> = null to null

    /**
     * Every exception that escapes the per-file try, including backend setup, option validation
     * and id reconciliation, ends up in the outer catch and stops the batch.
     */
    override fun run() {
        try {
            // Runs before anything is created, so a backend that cannot initialise fails the run
            // before the output directory exists.
            prepare()

            outputDir.mkdirs()

            // The deprecated selection flags are ignored; say so when they are given.
            LifecycleState.redundantSelectionNotice(includeStates, includeDrafts)?.let { notice ->
                log.warn(notice)
                System.err.println("[WARN] $notice")
            }

            // Exclusion is the only selection left.
            val renderable = LifecycleState.selection(excludeStates)
                .let { selected ->
                    if (renderArchived) selected else selected - LifecycleState.ARCHIVED
                }
            // require throws IllegalArgumentException, which the outer catch turns into a failed
            // run. For example, excluding every state except archived and adding
            // --no-render-archived leaves an empty set.
            require(renderable.isNotEmpty()) {
                "--exclude-states and --no-render-archived together leave no state to render. " +
                    "Leave at least one state in."
            }
            val selection = DiagramsIndex.select(diagramsIndex, diagramsRoot, renderable)
            // filter keeps the command-line order, so files are rendered in the order they were
            // given.
            val activeInputs = inputFiles.filter { selection.includes(it) }

            // Only a warning: with an index present and nothing matched, the loop runs zero times
            // and the run ends without a failure exit.
            if (activeInputs.isEmpty() && selection.isIndexed) {
                log.warn("No input file matched the diagram index. " +
                    "Check --diagrams-root and the file: paths.")
                System.err.println("[WARN] No input file matched the diagram index. " +
                    "Check --diagrams-root and the file: paths.")
            }

            var failures = 0
            for (input in activeInputs) {
                // Null when the index holds no entry for this input. Every later use goes through
                // ?. and falls back to declared or derived values.
                val metadata = selection.metadataFor(input)

                // What the input declares, reconciled with what the index
                // holds, decides the ids the diagram is rendered under.
                val (declaredModelId, declaredViewId) = identityDeclaredIn(input)
                val modelId = DeclaredIdentity.modelId(
                    IdentityAgreement.reconcile("model", declaredModelId, metadata?.modelId, input, diagramsIndex),
                    input, requireId)
                val viewId = DeclaredIdentity.viewId(
                    IdentityAgreement.reconcile("view", declaredViewId, metadata?.effectiveViewId, input, diagramsIndex),
                    input)

                // Always a "/", never File.separator: the path is embedded in SVG.
                val elementBaseIri = baseIri?.let { base ->
                    UriUtil.join(UriUtil.normalizeBase(base), "$notation/$modelId/element/")
                }

                // The view id wins when present. With viewId null and modelId "m1", the file is
                // "m1.svg".
                val output = outputFile(metadata, viewId ?: modelId)
                // Set only while renderOne writes it, so a failure before or after keeps the file.
                var partial: File? = null
                try {
                    // Thrown inside the try, so a missing input counts as one skipped file rather
                    // than ending the run.
                    if (!input.exists()) {
                        throw IllegalArgumentException("Input file not found: ${input.absolutePath}")
                    }
                    // `output.parentFile` is non-null by construction:
                    // `outputFile()` always returns `File(parent, name.svg)`.
                    output.parentFile?.mkdirs()
                    partial = output
                    renderOne(input, output, elementBaseIri, metadata)
                    partial = null
                    log.info("Rendered: {} → {}", input.name, output.absolutePath)
                    System.err.println("Rendered: ${input.name} → ${output.absolutePath}")

                    // Copies under the names the diagram was written under before.
                    writeSupersededNames(output, metadata).forEach { name ->
                        log.info("Also wrote superseded name: {}", name.name)
                        System.err.println("Also wrote superseded name: ${name.name}")
                    }
                } catch (ex: Exception) {
                    // Don't leave a partial output file behind from a failed render.
                    partial?.delete()
                    log.warn("Skipped {}: {}", input.name, ex.message)
                    System.err.println("[WARN] Skipped ${input.name}: ${ex.message}")
                    failures++
                }
            }

            // Propagate failures through the exit code so scripted invocations
            // can detect at least one skipped file.
            if (failures > 0) {
                // Reached only after every active input has been attempted.
                System.exit(1)
            }
        } catch (ex: Exception) {
            // User errors get a one-line message. Otherwise the exception is passed as SLF4J's
            // trailing throwable argument, so its stack trace is logged.
            if (CliRunner.isUserError(ex)) {
                log.error("Render failed: {}", ex.message)
            } else {
                log.error("Render failed: {}", ex.message, ex)
            }
            System.err.println("[ERROR] Render failed: ${ex.message}")
            System.exit(2)
        }
    }

    /**
     * The SVG file for [name], placed in the subdirectory of the index
     * entry's file name, if it has one.
     */
    private fun outputFile(metadata: ModelMetadata?, name: String): File {
        // For an index entry with fileName "sub/dir/x.archimate" the parent is "sub/dir", giving
        // outputDir/sub/dir/<name>.svg. A bare file name has no parent and writes straight into
        // outputDir.
        val parent = metadata?.fileName?.let { File(it).parent }
        val dir = if (parent != null) File(outputDir, parent) else outputDir
        return File(dir, "$name.svg")
    }

    /**
     * A copy under each of the names the resource carried before the current
     * one. Copies rather than links, so a host that cannot link still serves
     * every name; and by reading the file just written, so this costs no
     * render.
     */
    private fun writeSupersededNames(output: File, metadata: ModelMetadata?): List<File> {
        // No metadata or no former names means no copies.
        val names = metadata?.formerOutputNames ?: return emptyList()
        // A former name sits next to the file that replaced it.
        val dir = output.parentFile
        // A former name equal to the current one resolves to the same path and is dropped, so the
        // file is never copied onto itself. copyTo with overwrite replaces older copies, and a
        // copy failure propagates to the caller's catch.
        return names.map { File(dir, "$it.svg") }.filter { it.absolutePath != output.absolutePath }
            .onEach { output.copyTo(it, overwrite = true) }
    }
}
