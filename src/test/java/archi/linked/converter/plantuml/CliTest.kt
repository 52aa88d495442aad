/*
 * The command line as a whole: subcommands listed, user errors answered with usage.
 */
package archi.linked.converter.plantuml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Checks exit codes through runCli: 0 for help and 2 for a usage error, with the usage text
 * expected on stderr rather than stdout.
 */
class CliTest {
    @Test
    fun `help lists the subcommands, an unknown one or a bad value prints usage with the usage-error code`() {
        val help = runCli("--help")
        assertEquals(0, help.code)
        for (command in listOf("convert", "validate", "render")) assertTrue(help.out.contains(command), help.out)

        // An unknown subcommand must exit 2, and stderr must hold both the "Unmatched argument"
        // message and the "Usage:" block.
        val bogus = runCli("bogus")
        assertEquals(2, bogus.code)
        assertTrue(bogus.err.contains("Unmatched argument") && bogus.err.contains("Usage:"), bogus.err)

        // x.puml never exists, so this only shows that a layout value outside the accepted set
        // exits 2 with a message naming the option.
        val badLayout = runCli("render", "--layout", "nowhere", "-o", "out", "x.puml")
        assertEquals(2, badLayout.code)
        assertTrue(badLayout.err.contains("--layout"), badLayout.err)
    }
}
