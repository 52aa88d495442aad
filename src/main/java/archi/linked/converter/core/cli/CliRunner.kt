/*
 * Runs a picocli command line and returns its exit code. Enum option values are accepted in any
 * case; a user error prints picocli's message and usage and gives the usage-error code.
 */
package archi.linked.converter.core.cli

import org.eclipse.rdf4j.rio.RDFParseException
import org.yaml.snakeyaml.error.YAMLException
import picocli.CommandLine
import java.io.IOException
import java.time.format.DateTimeParseException

object CliRunner {
    fun run(command: Any, args: Array<String>): Int =
        CommandLine(command).setCaseInsensitiveEnumValuesAllowed(true).execute(*args)

    /** Whether [ex] comes from what the user gave (arguments, files, their contents) rather than a fault of the program. */
    fun isUserError(ex: Throwable): Boolean =
        ex is IllegalArgumentException || ex is IllegalStateException || ex is IOException ||
            ex is CommandLine.ParameterException || ex is RDFParseException || ex is YAMLException ||
            ex is DateTimeParseException
}
