/*
 * Gives picocli's --version the Implementation-Version in the jar's manifest.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

class ManifestVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> =
        arrayOf("plantuml2linkedarchi " + (javaClass.`package`?.implementationVersion ?: "(version unknown: not run from the jar)"))
}
