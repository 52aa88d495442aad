/*
 * Extracts `!la-` extension annotations from the comment lines of a PlantUML file into prefixes,
 * model assertions, view assertions and an optional architecture state. read loads the file and
 * hands its lines to parse. parse tries each line against one anchored pattern per directive and
 * stops at the first match. Lines that start a `!la-` directive but fit no pattern are reported
 * through the warn callback. View assertions are built with the VIEW_SUBJECT placeholder, so once
 * the diagram's id is known the caller must pass the result through withViewSubject to give them a
 * real subject.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.ArchitectureState
import archi.linked.converter.core.extension.ExtensionAssertion
import java.io.File

/**
 * The extension annotations written inside a `.puml` as `'!la-*` comments:
 *
 *  - `!la-prefix <name>: <iri>` — bind a URI prefix (identity);
 *  - `!la-link <subject> <predicate> <target> [Forward|Backward|Both]` and
 *    `!la-data <subject> <predicate> <value>` — relationship / data assertions on
 *    **model** elements (drawn or not);
 *  - `!la-view-link <predicate> <target> [Forward|Backward|Both]` and
 *    `!la-view-data <predicate> <value>` — assertions about the **diagram** itself.
 *    The subject is implied by the file's view, so it need not be repeated in every
 *    line.
 *  - `!la-architecture-state <state>` — the architectural state.
 *
 * Read from full-line `'` comments only.
 */
data class InFileAnnotations(
    val prefixes: Map<String, String>,
    val assertions: List<ExtensionAssertion>,
    /** The state given by `!la-architecture-state`, if any. */
    val architectureState: ArchitectureState? = null,
    /** Assertions about this view, read from `!la-view-link` / `!la-view-data`. */
    val viewAssertions: List<ExtensionAssertion> = emptyList(),
) {
    /**
     * True only when parsing found nothing at all, including no architecture state; such a result
     * is equal in content to NONE.
     */
    val isEmpty: Boolean
        get() =
            prefixes.isEmpty() &&
                assertions.isEmpty() &&
                viewAssertions.isEmpty() &&
                architectureState == null

    /**
     * Re-attaches the view's own assertions to [viewId]. They were parsed with the
     * [VIEW_SUBJECT] placeholder; this inlines the real id once the diagram is known.
     * Idempotent, and a no-op for files with no view assertions.
     */
    fun withViewSubject(viewId: String): InFileAnnotations =
        if (viewAssertions.isEmpty()) this
        else copy(viewAssertions = viewAssertions.map { it.copy(subject = viewId) })

    companion object {
        /** A file carrying no annotations (and therefore no warnings). */
        val NONE: InFileAnnotations = InFileAnnotations(emptyMap(), emptyList())

        /** Subject used for assertions parsed from `!la-view-*`; replaced by [withViewSubject]. */
        const val VIEW_SUBJECT = "<this view>"

        // Group 1 is the prefix name, with one optional trailing colon left out by the lazy match;
        // group 2 is the IRI. Both `'!la-prefix ex: urn:x` and `'!la-prefix ex urn:x` give ex →
        // urn:x.
        private val PREFIX =
            Regex("""^\s*'\s*!la-prefix\s+(\S+?):?\s+(\S+)\s*$""")
        // The subject may be a quoted label with spaces. A fourth token, if present, is captured
        // without being checked against Forward, Backward or Both here.
        private val LINK =
            // `!la-link <subject> <predicate> <target> [Forward|Backward|Both]`. The
            // predicate and target are single tokens.
            Regex("""^\s*'\s*!la-link\s+("[^"]+"|\S+)\s+(\S+)\s+(\S+)(?:\s+(\S+))?\s*$""")
        // The lazy value group, followed by \s*$, drops trailing blanks but keeps inner spaces:
        // `'!la-data Api owner Team Blue  ` gives the value Team Blue.
        private val DATA =
            // `!la-data <subject> <predicate> <value>` — the value is the rest of the
            // line.
            Regex("""^\s*'\s*!la-data\s+("[^"]+"|\S+)\s+(\S+)\s+(.+?)\s*$""")
        private val VIEW_LINK =
            // `!la-view-link <predicate> <target> [Forward|Backward|Both]` — the subject
            // is the view itself, so it is omitted.
            Regex("""^\s*'\s*!la-view-link\s+(\S+)\s+(\S+)(?:\s+(\S+))?\s*$""")
        private val VIEW_DATA =
            // `!la-view-data <predicate> <value>` — again without the subject.
            Regex("""^\s*'\s*!la-view-data\s+(\S+)\s+(.+?)\s*$""")
        // The state text is captured as written; ArchitectureState.parse decides whether it is
        // accepted.
        private val ARCH_STATE =
            Regex("""^\s*'\s*!la-architecture-state\s+(.+?)\s*$""")

        // The accepted subject forms: a double-quoted multi-word label or a bare token.
        private const val SUBJECT = """"[^"]+"|\S+"""

        // Uses find with a leading anchor rather than a full match, so it only needs the directive
        // name. For `'!la-link2 a b c` it captures link, because the character class stops at the
        // digit.
        private val UNKNOWN =
            // Any directive other than those handled above is surfaced, not ignored.
            Regex("""^\s*'\s*!la-([A-Za-z-]+)""")

        /** The directives `!la` accepts, and the ones it warns about when misread. */
        private val KNOWN = setOf(
            "prefix", "link", "data",
            "model", "view",
            "view-link", "view-data",
            "architecture-state",
        )
        // Known directives whose unreadable lines get a shape warning. model and view lines fall
        // through with no warning, since InFileIdentity reads them.
        private val STATEMENT_DIRECTIVES =
            setOf("link", "data", "view-link", "view-data", "architecture-state")

        /** Reads and parses [file]; a missing file yields [NONE]. Malformed or unknown
         *  directives are surfaced through [warn] rather than silently dropped. */
        fun read(file: File, warn: (String) -> Unit = {}): InFileAnnotations =
            if (file.isFile) parse(file.readLines(), file.name, warn) else NONE

        /** Parses the annotation lines of a `.puml`; other PlantUML is ignored. A
         *  `!la-` line we cannot accept is reported, never dropped. */
        fun parse(
            lines: List<String>,
            sourceName: String,
            warn: (String) -> Unit = {},
        ): InFileAnnotations {
            // A later prefix line with the same name overwrites the earlier entry.
            val prefixes = mutableMapOf<String, String>()
            val assertions = mutableListOf<ExtensionAssertion>()
            // Kept apart from the model assertions; this is the list withViewSubject later
            // rewrites.
            val viewAssertions = mutableListOf<ExtensionAssertion>()
            // Each accepted `!la-architecture-state` line replaces this value, so the last one in
            // the file wins.
            var architectureState: ArchitectureState? = null

            // where() formats the 1-based position for messages; for example, the twelfth line of
            // diagram.puml becomes diagram.puml:12.
            lines.forEachIndexed { index, line ->
                fun where(): String = "$sourceName:${index + 1}"

                // Each pattern names its directive followed by whitespace, so a line can fit at
                // most one of them. The early returns only skip the remaining checks and the
                // warning step.
                PREFIX.matchEntire(line)?.let {
                    prefixes[it.groupValues[1]] = it.groupValues[2]
                    return@forEachIndexed
                }
                ARCH_STATE.matchEntire(line)?.let {
                    // The location is passed as a lambda, so it is built only if parse invokes it.
                    architectureState = ArchitectureState.parse(it.groupValues[1], { where() })
                    return@forEachIndexed
                }
                VIEW_LINK.matchEntire(line)?.let {
                    // A missing third group comes back as an empty string, which ifEmpty turns
                    // into null so that no reciprocity is passed.
                    viewAssertions += ExtensionAssertion.of(
                        subject = VIEW_SUBJECT,
                        predicate = it.groupValues[1],
                        value = it.groupValues[2],
                        reciprocity = it.groupValues[3].ifEmpty { null },
                        isLiteral = false,
                        where = where(),
                    )
                    return@forEachIndexed
                }
                VIEW_DATA.matchEntire(line)?.let {
                    // isLiteral is true here, as for `!la-data`, and false for both link forms.
                    viewAssertions += ExtensionAssertion.of(
                        subject = VIEW_SUBJECT,
                        predicate = it.groupValues[1],
                        value = it.groupValues[2],
                        isLiteral = true,
                        where = where(),
                    )
                    return@forEachIndexed
                }
                LINK.matchEntire(line)?.let {
                    // The subject is unquoted, so "Order Service" becomes Order Service; the
                    // predicate and target are taken as written.
                    assertions += ExtensionAssertion.of(
                        subject = it.groupValues[1].unquote(),
                        predicate = it.groupValues[2],
                        value = it.groupValues[3],
                        reciprocity = it.groupValues[4].ifEmpty { null },
                        isLiteral = false,
                        where = where(),
                    )
                    return@forEachIndexed
                }
                DATA.matchEntire(line)?.let {
                    assertions += ExtensionAssertion.of(
                        subject = it.groupValues[1].unquote(),
                        predicate = it.groupValues[2],
                        value = it.groupValues[3],
                        isLiteral = true,
                        where = where(),
                    )
                    return@forEachIndexed
                }

                // A `'` line in `!la-` space is never ordinary documentation. Warn about
                // names outside the accepted vocabulary, and about known assertions
                // whose fields cannot be read.
                val directive = UNKNOWN.find(line)?.groupValues?.get(1) ?: return@forEachIndexed
                // Reached only for lines that no pattern accepted. For `'!la-foo x` the name foo
                // is unknown. For `'!la-link Api uses`, which lacks a target, link is known and is
                // in STATEMENT_DIRECTIVES, so the shape warning is given.
                if (directive !in KNOWN) {
                    warn(
                        "${where()}: unknown directive '!la-$directive'. " +
                            "Accepted: !la-prefix, !la-link, !la-data, !la-view-link, !la-view-data " +
                            "(and !la-model, !la-view for identity)."
                    )
                } else if (directive in STATEMENT_DIRECTIVES) {
                    // The message includes the expected syntax from expectedShape, so the author
                    // can correct the line.
                    warn("${where()}: '!la-$directive' could not be read. Expected ${expectedShape(directive)}.")
                }
            }

            return InFileAnnotations(
                prefixes = prefixes,
                assertions = assertions,
                architectureState = architectureState,
                viewAssertions = viewAssertions,
            )
        }

        // Only statement directives reach this method, so the else branch stands for view-data.
        // The architecture-state form turns the comma-separated accepted list into alternatives,
        // e.g. a, b becomes a|b.
        private fun expectedShape(directive: String): String = when (directive) {
            // View assertions drop the subject column; the message says so.
            "link" -> "'!la-link <element> <predicate> <target> [Forward|Backward|Both]'"
            "data" -> "'!la-data <element> <predicate> <value>'"
            "view-link" -> "'!la-view-link <predicate> <target> [Forward|Backward|Both]' " +
                "(no subject — the view is implied)"
            "architecture-state" ->
                "'!la-architecture-state <${ArchitectureState.accepted.replace(", ", "|")}>'"
            else -> "'!la-view-data <predicate> <value>' (no subject — the view is implied)"
        }

        // Strips one pair of surrounding quotes only when both are present, then trims: "  Api "
        // gives Api, and a bare token is returned trimmed.
        private fun String.unquote(): String = removeSurrounding("\"").trim()
    }
}
