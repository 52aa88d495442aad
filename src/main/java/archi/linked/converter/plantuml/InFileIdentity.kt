/*
 * Reads the model and view ids that tie a PlantUML file to its Archi model and view, taken from
 * `'!la-model:` and `'!la-view:` comment lines at the top of the file. read takes at most the
 * first HEADER_LINES lines and hands them to parse, which scans them until `@startuml`.
 */
package archi.linked.converter.plantuml

import java.io.File

/**
 * The model/view identity written as plain `'` comments inside a `.puml`:
 *
 * ```
 * '!la-model:7914bc53-59b1-4f0d-ab9f-c35e2a47aa9e
 * '!la-view:6a1cb4f5-38dc-421c-9b4e-95cdadf370ed
 * ```
 *
 * These lines tie a `.puml` to its Archi model and view IDs.
 */
data class InFileIdentity(val modelId: String?, val viewId: String?) {
    val isEmpty: Boolean get() = modelId == null && viewId == null

    companion object {
        val NONE = InFileIdentity(null, null)

        /**
         * Spaces are allowed around the colon, and the id must be a single token.
         */
        private val MODEL = Regex("""^\s*'\s*!la-model\s*:\s*(\S+)\s*$""")
        private val VIEW = Regex("""^\s*'\s*!la-view\s*:\s*(\S+)\s*$""")

        /** Reads the header of a `.puml`; a missing file yields [NONE]. */
        fun read(file: File): InFileIdentity =
            if (file.isFile) {
                // useLines closes the file after the first 20 lines are taken, so identity lines
                // further down are never seen.
                file.useLines { seq ->
                    parse(seq.take(HEADER_LINES).toList())
                }
            } else {
                NONE
            }

        /** How deep into a file the identity lines are looked for (they sit at the top). */
        private const val HEADER_LINES = 20

        /** Parses the identity lines; only lines before `@startuml` count, so a body
         *  directive can never be mistaken for identity. */
        fun parse(lines: List<String>): InFileIdentity {
            var model: String? = null
            var view: String? = null
            // A repeated id line overwrites the earlier one, so the last match before `@startuml`
            // wins.
            for (line in lines) {
                if (line.trimStart().startsWith("@startuml")) break
                MODEL.matchEntire(line)?.let { model = it.groupValues[1] }
                VIEW.matchEntire(line)?.let { view = it.groupValues[1] }
            }
            return InFileIdentity(model, view)
        }
    }
}
