/*
 * One output artifact of a convert run: a file, its format and the profile that says which part
 * of the graph it holds. fromOptions reads the `path[:FORMAT[:PROFILE]]` values of -o.
 */
package archi.linked.converter.core

import java.io.File

data class OutputSpec(val file: File, val format: OutputFormat, val profile: Profile) {

    /** Which part of the graph an artifact holds. */
    enum class Profile(val id: String) {
        /** Everything. */
        FULL("full"),
        /** The diagrams and what is on them, without coordinates and styling. */
        NO_GEOMETRY("no-geometry"),
        /** Which diagrams exist, without their contents. */
        NO_VIEWS("no-views"),
        /** The architecture alone. */
        NO_DIAGRAMS("no-diagrams");

        val isFiltering: Boolean get() = this != FULL

        companion object {
            fun parse(id: String): Profile = entries.firstOrNull { it.id == id.lowercase() }
                ?: throw IllegalArgumentException(
                    "Unknown profile '$id'. Accepted: ${entries.joinToString(", ") { it.id }}."
                )
        }
    }

    companion object {
        private val SPEC = Regex("""^(.+?)(?::([^:/\\]*)(?::([^:/\\]+))?)?$""")

        /**
         * One spec per value. The format is the spec's own, else the file extension's, else
         * [formatName], else [fallback] (with a warning). A malformed value is an error.
         */
        fun fromOptions(
            values: List<String>,
            formatName: String?,
            fallback: OutputFormat,
            warn: (String) -> Unit,
        ): List<OutputSpec> {
            val option = formatName?.let(OutputFormat::parse)
            return values.map { value ->
                val m = SPEC.matchEntire(value.trim())
                    ?: throw IllegalArgumentException("Malformed output '$value'. Expected path[:FORMAT[:PROFILE]].")
                val (path, fmt, profile) = m.destructured
                val format = fmt.ifEmpty { null }?.let(OutputFormat::parse)
                    ?: OutputFormat.ofFileName(path) ?: option
                    ?: fallback.also { warn("'$path' names no known format, so it is written as $it.") }
                OutputSpec(File(path), format, profile.ifEmpty { null }?.let(Profile::parse) ?: Profile.FULL)
            }
        }
    }
}
