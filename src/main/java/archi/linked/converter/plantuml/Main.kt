/*
 * Runs RootCommand through CliRunner and exits with the code it returns.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(CliRunner.run(RootCommand(), args))
}
