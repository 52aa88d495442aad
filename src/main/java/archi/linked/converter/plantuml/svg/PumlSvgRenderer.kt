/*
 * Turns a PlantUML source file into an SVG, optionally adding per-element hyperlinks first. render
 * reads the file, and with a non-blank base IRI, linkify asks PlantUmlParser for the elements and
 * writes a [[IRI]] link onto each element's declaration line. It then re-parses the result to
 * confirm PlantUML accepted the links, retrying with only the non-container elements before
 * dropping links altogether. writeSvg chooses the layout: Smetana is injected up front when
 * requested, or after a first parse shows Graphviz is needed but missing. Parsing and export run
 * inside withSourceDir, which points PlantUML's shared current directory at the input's folder and
 * resets it afterwards.
 */
package archi.linked.converter.plantuml.svg

import archi.linked.converter.plantuml.PlantUmlParser
import archi.linked.converter.plantuml.PumlElement
import net.sourceforge.plantuml.FileFormat
import net.sourceforge.plantuml.FileFormatOption
import net.sourceforge.plantuml.FileSystem
import net.sourceforge.plantuml.SourceStringReader
import net.sourceforge.plantuml.core.Diagram
import net.sourceforge.plantuml.core.InstallationRequirement
import net.sourceforge.plantuml.dot.GraphvizRuntimeEnvironment
import net.sourceforge.plantuml.security.SFile
import org.slf4j.LoggerFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Renders a PlantUML [.puml][java.io.File] source file to an SVG preview.
 *
 * Given a `.puml` file and an output `.svg` path, PlantUML's own engine produces the SVG. Element
 * hyperlinks are placed on the elements [PlantUmlParser] finds in the same file.
 *
 *
 * ```
 * val renderer = PumlSvgRenderer()
 * renderer.render(File("architecture.puml"), File("architecture.svg"))
 * ```
 *
 * **Layout.** PlantUML can lay a diagram out with Graphviz (`dot`) or its bundled pure-Java
 * Smetana engine. The renderer's [layout] option controls this:
 *
 * - [LayoutEngine.AUTO] (default) uses `dot` when Graphviz is installed and otherwise degrades to
 *   Smetana with a warning.
 * - [LayoutEngine.DOT] requires Graphviz and fails when it is absent.
 * - [LayoutEngine.SMETANA] forces Smetana.
 *
 * Smetana is selected by injecting a `!pragma layout smetana` directive into the source, unless the
 * file already sets a layout pragma of its own.
 *
 */
class PumlSvgRenderer {

    private val log = LoggerFactory.getLogger(PumlSvgRenderer::class.java)

    /**
     * Render the `.puml` file at [input] to an SVG written to [output].
     *
     * When [elementBaseIri] is non-null and not blank, each element found in the source is turned
     * into an SVG link to `elementBaseIri + id`.
     *
     * @param input a `.puml` file.
     * @param output the `.svg` file to write (parent directories are created).
     * @param elementBaseIri IRI prefix for element hyperlinks, or `null` for a plain layout.
     * @param layout which PlantUML layout engine to use; defaults to [LayoutEngine.AUTO].
     */
    fun render(input: File, output: File, elementBaseIri: String? = null, layout: LayoutEngine = LayoutEngine.AUTO) {
        // Fails with IllegalArgumentException before any output directory is created when the
        // input is missing.
        require(input.exists()) { "Input file not found: ${input.absolutePath}" }
        // parentFile is null for a bare relative name; then nothing is created and the file is
        // written relative to the working directory.
        output.parentFile?.mkdirs()
        val source = input.readText()

        // A blank base IRI is treated like null, so the source is rendered as read; linkify may
        // also hand back the unchanged source when no link survives validation.
        val linked = elementBaseIri
            ?.takeIf { it.isNotBlank() }
            ?.let { linkify(input, source, it) }
            ?: source
        writeSvg(input, linked, output, layout)
    }

    /**
     * Render PlantUML [source] directly to an SVG string.
     *
     * Useful for tests and callers that already hold or modify the source in memory.
     */
    fun renderToString(source: String): String {
        // Unlike render, no source directory, layout choice, Graphviz check or link injection is
        // applied; the source goes to PlantUML as given.
        val reader = SourceStringReader(source)
        val os = ByteArrayOutputStream()
        reader.outputImage(os, FileFormatOption(FileFormat.SVG))
        // The SVG bytes written to the buffer are decoded as UTF-8.
        return os.toString(Charsets.UTF_8)
    }

    private fun writeSvg(input: File, source: String, output: File, layout: LayoutEngine) {
        withSourceDir(input) {
            var effective = if (layout == LayoutEngine.SMETANA) withSmetana(source) else source
            // parseFirst throws on a PlantUML warning or error, so a broken source fails here
            // before any output file is opened.
            var diagram = parseFirst(input, effective)
            // Diagrams that do not report the Graphviz requirement, and hosts where dot can
            // execute, skip the fallback entirely.
            if (diagram.installationRequirement == InstallationRequirement.GRAPHVIZ_ENGINE_REQUIRED &&
                !graphvizAvailable()
            ) {
                if (layout == LayoutEngine.DOT) {
                    throw IllegalStateException(
                        "--layout dot was requested but Graphviz (dot) was not found. Install it " +
                            "('brew install graphviz' / 'apt-get install graphviz'), point " +
                            "GRAPHVIZ_DOT at the executable, or use --layout smetana / auto for " +
                            "PlantUML's bundled layout.",
                    )
                }
                // AUTO degrades here with a warning instead of failing.
                log.warn(
                    "Graphviz (dot) not found — laying {} out with PlantUML's bundled Smetana " +
                        "engine. Install Graphviz for reference layout, or pass --layout smetana " +
                        "to make this explicit.",
                    input.name,
                )
                // Re-parsing the Smetana variant lets parseFirst reject it too if PlantUML reports
                // an error, still before the output file is opened.
                effective = withSmetana(effective)
                diagram = parseFirst(input, effective)
            }

            // Export uses a fresh reader on the final source, still inside withSourceDir so
            // relative file references resolve against the input's folder.
            val reader = SourceStringReader(effective)
            output.outputStream().use { os ->
                reader.outputImage(os, FileFormatOption(FileFormat.SVG))
            }
        }
        // Guards against an export that wrote nothing: a missing or empty output file raises
        // IllegalStateException.
        check(output.isFile && output.length() > 0) { "PlantUML produced no output for ${input.name}" }
    }

    private fun parseFirst(
        input: File,
        source: String,
    ): Diagram {
        // Only the first diagram block of the source is examined.
        val blocks = SourceStringReader(source).blocks
        check(blocks.isNotEmpty()) { "No PlantUML diagram found in ${input.name}" }
        val diagram = blocks
            .first()
            .diagram
        // Surface a reported warning or error instead of exporting.
        diagram.warningOrError?.let { error("PlantUML reported: " + it.replace('\n', ' ').trim()) }
        return diagram
    }

    /** Inject `!pragma layout smetana` right after the `@startuml` line, unless a layout pragma is already set. */
    private fun withSmetana(source: String): String {
        if (LAYOUT_PRAGMA.containsMatchIn(source)) return source  // an explicit pragma already decides
        // lines() splits on any line break and the join uses \n, so Windows line endings come back
        // as plain \n.
        val lines = source.lines().toMutableList()
        val start = lines.indexOfFirst { it.trimStart().startsWith("@startuml") }
        if (start < 0) return source  // no @startuml line; leave the source unchanged
        lines.add(start + 1, "!pragma layout smetana")
        return lines.joinToString("\n")
    }

    /**
     * Inject `[[<elementBaseIri><id>]]` after every parser-resolvable element declaration.
     *
     * Linking tracks the parser's element set. When linking every element does not yield a linked
     * diagram, the elements that are not containers are retried before giving up on links entirely.
     */
    private fun linkify(input: File, source: String, elementBaseIri: String): String {
        // Elements come from parsing the file on disk, while links are injected into the in-memory
        // source read from that same file.
        val elements = PlantUmlParser().parse(input, "render").elements
        if (elements.isEmpty()) {
            log.warn("No elements found in {} — rendering without hyperlinks", input.name)
            return source
        }

        // First attempt links every element; linksApplied must confirm that PlantUML still parses
        // the result and finds at least one URL.
        val withAll = inject(source, elements, elementBaseIri)
        if (linksApplied(input, withAll.source)) return report(input, withAll)

        val leaves = elements.filterNot { it.keyword in CONTAINER_KEYWORDS }
        // The retry runs only when some elements are containers; otherwise it would repeat the
        // identical first attempt.
        if (leaves.size != elements.size) {
            val withLeaves = inject(source, leaves, elementBaseIri)
            if (linksApplied(input, withLeaves.source)) {
                log.warn("Container elements in {} could not be linked — linked the rest", input.name)
                return report(input, withLeaves)
            }
        }

        // Reached when neither attempt parses cleanly with a URL; the diagram is rendered unlinked
        // rather than failing.
        log.warn("Could not add hyperlinks to {} — rendering without them", input.name)
        return source
    }

    private fun report(input: File, annotated: Annotated): String {
        // Elements without a recognisable declaration line, such as ones that appear only in
        // relationships, are logged at debug level and still rendered, just without a link.
        if (annotated.unlinked.isNotEmpty()) {
            log.debug("No declaration to link in {} for: {}", input.name, annotated.unlinked.joinToString(", "))
        }
        return annotated.source
    }

    private fun inject(source: String, elements: List<PumlElement>, elementBaseIri: String): Annotated {
        val lines = source.lines().toMutableList()
        val unlinked = mutableListOf<String>()
        for (element in elements) {
            // Once a line is linked it contains [[ and declares rejects it, so a second element
            // with the same name links the next declaring line or ends up unlinked.
            val index = lines.indexOfFirst { declares(it, element.name) }
            if (index < 0) {
                unlinked += element.name
                continue
            }
            // Example: base IRI B and id 7 turn class Orders { into class Orders [[B7]] {.
            lines[index] = withLink(lines[index], elementBaseIri + element.id)
        }
        return Annotated(lines.joinToString("\n"), unlinked)
    }

    /**
     * Carries the annotated source plus the element names left unlinked, which report logs.
     */
    private data class Annotated(val source: String, val unlinked: List<String>)

    /**
     * Whether [line] declares the element named [name].
     *
     * Requires a *declaration keyword* (e.g. `collections Orders`) or a diagram-type *shorthand*
     * (`[Orders]`, `(Orders)`, `:Orders:`); a line that is merely a *reference* (`Orders -> Audit`)
     * never matches, so a relationship is not mistaken for the declaration.
     */
    private fun declares(line: String, name: String): Boolean {
        val trimmed = line.trim()
        /**
         * Blank lines, single-quote comment lines and lines that already carry a link never count
         * as declarations.
         */
        if (trimmed.isEmpty() || trimmed.startsWith("'") || trimmed.contains("[[")) return false
        /**
         * Any connector token anywhere on the line, even inside a quoted label such as "a--b",
         * marks it as a relationship.
         */
        if (CONNECTOR.containsMatchIn(trimmed)) return false
        return declaredByKeyword(trimmed, name) || declaredByShorthand(trimmed, name)
    }

    private fun declaredByKeyword(trimmed: String, name: String): Boolean {
        // The first word, lowercased, must be a declaration keyword before the name is compared at
        // all.
        val keyword = trimmed.substringBefore(' ').lowercase()
        if (keyword !in DECL_KEYWORDS) return false
        var rest = trimmed.substringAfter(' ').trim()
        // A modifier keyword (`abstract class Orders`) precedes the real declaration keyword.
        val second = rest.substringBefore(' ').lowercase()
        // Example: abstract class Orders gives keyword abstract and second word class, so rest
        // becomes Orders; abstract Orders keeps rest as Orders because Orders is not a keyword.
        if (keyword in MODIFIER_KEYWORDS && second in DECL_KEYWORDS) rest = rest.substringAfter(' ').trim()
        if (rest.startsWith("\"$name\"")) return true
        // The lookahead stops prefix matches, so Orders matches Orders as O or Orders { but not
        // OrdersDb or Orders.Line.
        return Regex("^${Regex.escape(name)}(?![\\w.])").containsMatchIn(rest)
    }

    private fun declaredByShorthand(trimmed: String, name: String): Boolean {
        val bare = Regex.escape(name)
        val label = "(?:\"$bare\"|$bare)"
        // Covers the () Orders interface shorthand, with or without quotes around the name.
        if (Regex("^\\(\\)\\s*$label(?![\\w.])").containsMatchIn(trimmed)) return true
        for ((open, close) in SHORTHAND_BRACKETS) {
            // Anchored only at the start, so [Orders] as O or :Orders: still match, and spaces
            // inside the brackets are allowed.
            val shape = Regex("^${Regex.escape(open)}\\s*$label\\s*${Regex.escape(close)}")
            if (shape.containsMatchIn(trimmed)) return true
        }
        return false
    }

    /** Attach an IRI link to a declaration line, placed before any trailing body `{`. */
    private fun withLink(line: String, iri: String): String {
        val link = "[[$iri]]"
        val body = line.trimEnd()
        // Example: class A { becomes class A [[iri]] {, and class A with trailing spaces becomes
        // class A [[iri]].
        return if (body.endsWith("{")) "${body.dropLast(1).trimEnd()} $link {" else "$body $link"
    }

    /**
     * Whether injecting the links actually produced them: the first diagram of [source] must parse
     * without a warning or error and carry a URL.
     */
    private fun linksApplied(input: File, source: String): Boolean = withSourceDir(input) {
        // Runs under withSourceDir so relative file references resolve as they will during export.
        val blocks = SourceStringReader(source).blocks
        if (blocks.isEmpty()) return@withSourceDir false
        val diagram = blocks
            .first()
            .diagram
        // hasUrl needs only one URL, so a partially linked diagram passes; a diagram with no URL
        // counts as unlinked.
        diagram.warningOrError == null && diagram.hasUrl()
    }

    /** Whether a usable Graphviz `dot` is installed; a probing error means it is not. */
    private fun graphvizAvailable(): Boolean = try {
        // A missing dot path yields false, as does a file this process cannot execute.
        GraphvizRuntimeEnvironment.getInstance().dotExe?.canExecute() ?: false
    } catch (e: Exception) {
        // Any probing failure is treated as absent Graphviz, which sends AUTO to Smetana and DOT
        // to its error.
        false
    }

    /**
     * Point PlantUML's file system at the input's directory for the duration of [block].
     *
     * The directory is reset afterwards.
     */
    private fun <T> withSourceDir(
        input: File,
        block: () -> T,
    ): T {
        // The directory is set on PlantUML's shared FileSystem instance, so it applies to any
        // PlantUML call made before the reset.
        FileSystem.getInstance().currentDir = SFile.fromFile(input.absoluteFile.parentFile)
        try {
            return block()
        } finally {
            // The finally block resets the directory even when parsing or export throws, so a
            // failed render does not leave it pointing at this input.
            FileSystem.getInstance().reset()
        }
    }

    /**
     * Patterns and keyword sets for the layout and linking helpers; declaration checks lowercase
     * each word before the lookup, and the connector pattern also matches styled arrows such as
     * -[#red]->.
     */
    companion object {
        /** A `!pragma layout …` directive that already decides the layout engine. */
        private val LAYOUT_PRAGMA = Regex("(?m)^\\s*!pragma\\s+layout\\b")

        /** Keywords that open a container block; dropped when linking every element fails. */
        private val CONTAINER_KEYWORDS = setOf("package", "state")

        /** Modifier keywords that may prefix a declaration (e.g. `abstract class`). */
        private val MODIFIER_KEYWORDS = setOf("abstract", "static")

        /** A PlantUML connector/arrow — present on a relationship line. */
        private val CONNECTOR = Regex("<\\||\\|>|--|\\.\\.|==|~~|<-|->|-\\[|]-|o-|-o|\\*-|-\\*")

        /** Shorthand open/close brackets naming an element (`[Orders]`, `(Orders)`, `:Orders:`). */
        private val SHORTHAND_BRACKETS = listOf("[" to "]", "(" to ")", ":" to ":")

        /** Declaration keywords recognised as introducing an element. */
        private val DECL_KEYWORDS = setOf(
            "abstract", "class", "interface", "enum", "entity", "object", "annotation", "struct",
            "protocol", "exception", "metaclass", "stereotype", "circle", "component", "usecase",
            "actor", "participant", "boundary", "control", "database", "collections", "queue",
            "node", "artifact", "folder", "frame", "cloud", "rectangle", "card", "storage",
            "agent", "person", "package", "namespace", "state",
        )
    }
}
