/*
 * Defines the top-level command, which groups the convert, validate and render subcommands and
 * takes its version from the manifest; when run on its own, it prints usage to standard output.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine

@CommandLine.Command(
    name = "plantuml2linkedarchi",
    subcommands = [ConvertCommand::class, ValidateCommand::class, RenderCommand::class],
    versionProvider = ManifestVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Convert PlantUML diagrams to Linked.Archi RDF (named-graph dataset, arch: aligned)."]
)
class RootCommand : Runnable {
    override fun run() = CommandLine(this).usage(System.out)
}
